/*
 * Mutable value for a push notification's action, sender name, feed id and expiration; equality
 * and hashing cover all four fields.
 */
package obverix.omlib.model;

public class RealtimePushObject {
    public String action;
    public String senderName;
    public long feedId;
    public long expiration;
    
    @Override
    public boolean equals(Object o) {
        if(o == null) return false;
        if(o == this) return true;
        if(!(o instanceof RealtimePushObject)) return false;
        final RealtimePushObject s = (RealtimePushObject)o;
        return
            s.expiration == this.expiration &&
            s.feedId == this.feedId &&
            (s.action == null ? this.action == null : s.action.equals(this.action)) &&
            (s.senderName == null ? this.senderName == null : s.senderName.equals(this.senderName));
    }

    @Override
    public int hashCode() {
        // Folds each long's high and low halves as Long.hashCode does, then combines with 31,
        // counting a null string as 0; changing a field changes the hash.
        int hash = (int)(this.expiration ^ (this.expiration >>> 32));
        hash = 31 * hash + (int)(this.feedId ^ (this.feedId >>> 32));
        hash = 31 * hash + (action != null ? action.hashCode() : 0);
        hash = 31 * hash + (senderName != null ? senderName.hashCode() : 0);
        return hash;
    }
}
