// Stand-in for Google Play Billing's product details, not the real library.
package S2;

import org.json.JSONObject;

public class j_2 {
    public final JSONObject b;

    public j_2(JSONObject b) {
        this.b = b;
    }

    public Offer a() {
        JSONObject offer = b.optJSONObject("offer");
        return offer == null ? null : new Offer(offer.optString("offerToken"), offer.optString("offerId", null));
    }

    public static class Offer {
        public final String a;
        public final String b;

        public Offer(String a, String b) {
            this.a = a;
            this.b = b;
        }
    }
}
