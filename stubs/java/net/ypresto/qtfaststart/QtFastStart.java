// Stand-in for the qtfaststart-java library (net.ypresto.qtfaststart; no registry serves it): moves an MP4's moov atom before mdat and fixes the chunk offsets.
package net.ypresto.qtfaststart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites an MP4 (QuickTime) file so that its moov atom comes before the media data, which
 * lets players start before the whole file is downloaded.
 */
public class QtFastStart {

    /** The file's atom structure is broken. */
    public static class MalformedFileException extends Exception {
        public MalformedFileException(String message) {
            super(message);
        }
    }

    /** The file uses a layout this class cannot rewrite (e.g. a compressed moov). */
    public static class UnsupportedFileException extends Exception {
        public UnsupportedFileException(String message) {
            super(message);
        }
    }

    /** A top-level atom: its type and where it lies in the file, header included. */
    private static class Atom {
        final String type;
        final long offset;
        final long size;

        Atom(String type, long offset, long size) {
            this.type = type;
            this.offset = offset;
            this.size = size;
        }
    }

    /**
     * Writes a fast-start copy of {@code in} to {@code out}.
     *
     * @return true if {@code out} was written, false if {@code in} already has moov before mdat
     * (nothing is written then).
     */
    public static boolean fastStart(File in, File out) throws IOException, MalformedFileException, UnsupportedFileException {
        FileInputStream inStream = new FileInputStream(in);
        try {
            FileChannel input = inStream.getChannel();
            List<Atom> atoms = readTopLevelAtoms(input);

            int moovIndex = -1;
            int mdatIndex = -1;
            for (int i = 0; i < atoms.size(); i++) {
                String type = atoms.get(i).type;
                if (type.equals("moov") && moovIndex < 0) {
                    moovIndex = i;
                } else if (type.equals("mdat") && mdatIndex < 0) {
                    mdatIndex = i;
                }
            }
            if (moovIndex < 0) {
                throw new MalformedFileException("No moov atom");
            }
            if (mdatIndex < 0 || moovIndex < mdatIndex) {
                return false;
            }

            Atom moovAtom = atoms.get(moovIndex);
            if (moovAtom.size > Integer.MAX_VALUE) {
                throw new UnsupportedFileException("moov atom too large");
            }
            ByteBuffer moov = ByteBuffer.allocate((int) moovAtom.size);
            readFully(input, moov, moovAtom.offset);
            moov.flip();
            // Everything from mdat up to the old moov moves back by the size of moov.
            shiftChunkOffsets(moov, moovAtom.size);
            moov.rewind();

            FileOutputStream outStream = new FileOutputStream(out);
            try {
                FileChannel output = outStream.getChannel();
                for (int i = 0; i < mdatIndex; i++) {
                    copy(input, output, atoms.get(i));
                }
                while (moov.hasRemaining()) {
                    output.write(moov);
                }
                for (int i = mdatIndex; i < atoms.size(); i++) {
                    if (i != moovIndex) {
                        copy(input, output, atoms.get(i));
                    }
                }
            } finally {
                outStream.close();
            }
            return true;
        } finally {
            inStream.close();
        }
    }

    private static List<Atom> readTopLevelAtoms(FileChannel input) throws IOException, MalformedFileException {
        List<Atom> atoms = new ArrayList<Atom>();
        long fileSize = input.size();
        long offset = 0;
        ByteBuffer header = ByteBuffer.allocate(16);
        while (offset < fileSize) {
            if (fileSize - offset < 8) {
                throw new MalformedFileException("Truncated atom header at " + offset);
            }
            header.clear();
            header.limit(8);
            readFully(input, header, offset);
            header.flip();
            long size = header.getInt() & 0xffffffffL;
            String type = fourCc(header.getInt());
            long headerSize = 8;
            if (size == 1) {
                if (fileSize - offset < 16) {
                    throw new MalformedFileException("Truncated atom header at " + offset);
                }
                header.clear();
                header.limit(8);
                readFully(input, header, offset + 8);
                header.flip();
                size = header.getLong();
                headerSize = 16;
            } else if (size == 0) {
                // The last atom may run to the end of the file.
                size = fileSize - offset;
            }
            if (size < headerSize || size > fileSize - offset) {
                throw new MalformedFileException("Bad size " + size + " of atom " + type + " at " + offset);
            }
            atoms.add(new Atom(type, offset, size));
            offset += size;
        }
        return atoms;
    }

    /**
     * Walks the atoms in {@code buffer} (from its position to its limit), descending into the
     * containers on the way to stco/co64, and adds {@code shift} to every chunk offset.
     */
    private static void shiftChunkOffsets(ByteBuffer buffer, long shift) throws MalformedFileException, UnsupportedFileException {
        while (buffer.remaining() >= 8) {
            int start = buffer.position();
            long size = buffer.getInt() & 0xffffffffL;
            String type = fourCc(buffer.getInt());
            int headerSize = 8;
            if (size == 1) {
                if (buffer.remaining() < 8) {
                    throw new MalformedFileException("Truncated atom header in moov");
                }
                size = buffer.getLong();
                headerSize = 16;
            } else if (size == 0) {
                size = buffer.limit() - start;
            }
            if (size < headerSize || size > buffer.limit() - start) {
                throw new MalformedFileException("Bad size " + size + " of atom " + type + " in moov");
            }
            int end = (int) (start + size);

            if (type.equals("cmov")) {
                throw new UnsupportedFileException("Compressed moov atom");
            } else if (type.equals("moov") || type.equals("trak") || type.equals("mdia")
                    || type.equals("minf") || type.equals("stbl")) {
                ByteBuffer children = buffer.duplicate();
                children.limit(end);
                shiftChunkOffsets(children, shift);
            } else if (type.equals("stco") || type.equals("co64")) {
                boolean wide = type.equals("co64");
                // version/flags, then the entry count
                int entriesStart = start + headerSize + 8;
                if (entriesStart > end) {
                    throw new MalformedFileException("Truncated " + type + " atom");
                }
                long count = buffer.getInt(start + headerSize + 4) & 0xffffffffL;
                if (count * (wide ? 8 : 4) > end - entriesStart) {
                    throw new MalformedFileException("Bad entry count of " + type + " atom");
                }
                for (int i = 0; i < count; i++) {
                    if (wide) {
                        int pos = entriesStart + i * 8;
                        buffer.putLong(pos, buffer.getLong(pos) + shift);
                    } else {
                        int pos = entriesStart + i * 4;
                        long offset = (buffer.getInt(pos) & 0xffffffffL) + shift;
                        if (offset > 0xffffffffL) {
                            throw new UnsupportedFileException("Chunk offset does not fit in stco");
                        }
                        buffer.putInt(pos, (int) offset);
                    }
                }
            }
            buffer.position(end);
        }
    }

    private static String fourCc(int value) {
        return new String(new char[]{
                (char) ((value >>> 24) & 0xff), (char) ((value >>> 16) & 0xff),
                (char) ((value >>> 8) & 0xff), (char) (value & 0xff)});
    }

    private static void readFully(FileChannel input, ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            int n = input.read(buffer, position);
            if (n < 0) {
                throw new IOException("Unexpected end of file");
            }
            position += n;
        }
    }

    private static void copy(FileChannel input, FileChannel output, Atom atom) throws IOException {
        long position = atom.offset;
        long end = atom.offset + atom.size;
        while (position < end) {
            position += input.transferTo(position, end - position, output);
        }
    }
}
