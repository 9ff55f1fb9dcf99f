/*
 * Finds every ResUtil.getX(..., "name") call in src/main/java by regex and turns each into a
 * type/name pair, such as layout/x. Under Robolectric it then asks the app's resources for each
 * pair. Names without an identifier are gathered, so one failed assertion lists all of them, and
 * each layout that is found is also inflated.
 */
package obverix.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every resource the code looks up by name exists with the type it asks for, and every layout inflates. */
@RunWith(RobolectricTestRunner.class)
public class ResourceNamesTest {
    /**
     * Group 1 is the word after get, and group 2 is the string literal that ends the call. The
     * lazy run of characters that are neither quotes nor semicolons skips earlier arguments, so
     * ResUtil.getLayout(ctx, "x") yields Layout and x, while a name held in a variable is not
     * matched.
     */
    private static final Pattern CALL = Pattern.compile("ResUtil\\.get(\\w+)\\([^\";]*?\"([^\"]+)\"\\s*\\)");

    private static Set<String> namesInCode() throws IOException {
        Set<String> names = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // Iterating the stream in a for loop rather than through forEach lets the IOException
            // from readAllBytes propagate out of the method.
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = CALL.matcher(new String(Files.readAllBytes(f), "UTF-8"));
                while (m.find()) {
                    names.add(m.group(1).toLowerCase() + "/" + m.group(2));
                }
            }
        }
        return names;
    }

    @Test
    public void everyNameTheCodeUsesExistsAndEveryLayoutInflates() throws IOException {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> missing = new ArrayList<>();
        for (String name : namesInCode()) {
            String type = name.substring(0, name.indexOf('/'));
            String entry = name.substring(name.indexOf('/') + 1);
            if (entry.equals("oml_devpk") || entry.equals("oml_testpk")) {
                continue; // the integrator's own key files, picked by omlet.server
            }
            int id = activity.getResources().getIdentifier(entry, type, activity.getPackageName());
            if (id == 0) {
                missing.add(name);
            } else if (type.equals("layout")) {
                // Attaching to a parent builds real layout params; an inflation error throws and
                // fails the test.
                LayoutInflater.from(activity).inflate(id, new RelativeLayout(activity), true);
            }
        }
        assertEquals(new ArrayList<String>(), missing);
    }
}
