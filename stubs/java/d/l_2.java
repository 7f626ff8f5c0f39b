/* Stand-in for the Play Billing library (not the store), under the short names the game code calls. */
package d;

/** Owned-purchases query parameters. */
public class l_2 {
    private final String productType;

    private l_2(String productType) {
        this.productType = productType;
    }

    public static Builder a() {
        return new Builder();
    }

    public String getProductType() {
        return productType;
    }

    public static class Builder {
        private String productType;

        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        public l_2 a() {
            return new l_2(productType);
        }
    }
}
