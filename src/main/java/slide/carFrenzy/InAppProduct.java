package slide.carFrenzy;

// a lightweight class to hold info about a product
class InAppProduct {
    String Sku;
    boolean IsManaged;
    /**
     * Holds a sku and whether it is managed.
     */
    public InAppProduct(String sku_, boolean isManaged_) {
        Sku = sku_;
        IsManaged = isManaged_;
    }
}
