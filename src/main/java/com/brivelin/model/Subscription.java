package com.brivelin.model;

/**
 * The data transfer object for a Subscription
 *
 */
public class Subscription {

   /**
    * The type of account of this user
    */
   private String    accountType;
   /**
    * The account category
    */
   private String    accountCategory;
   /*
    * Flag to determine if the next subscription (if present) will be charged.
    */
   private boolean   autoRenew;

   /**
    * Flag indicating if the current {@link BillingData} is valid or not
    */
   private boolean   billingDataValid;
   /**
    * The billing mode used
    */
   private String    billingMode;

   /**
    * The billing provider name used for this subscription
    */
   private String    billingProvider;

   /**
    * The associated billing data.
    */
   private BillingData billingData;
   /**
    * The date represented as a long representing a time of this subscription
    * validity.
    */
   private long      validUntil;
   /**
    * The next subscription relative to this one. It can be null if no
    * subscription is waiting.
    */
   private Subscription nextSubscription;

   /**
    * @return the accountType
    */
   public String getAccountType() {
      return this.accountType;
   }

   /**
    * Getter for the {@code accountCategory} field.
    */
   public String getAccountCategory() {
      return this.accountCategory;
   }

   /**
    * @param accountType the accountType to set
    */
   public void setAccountType(String accountType) {
      this.accountType = accountType;
   }

   /**
    * @return the autoRenew
    */
   public boolean isAutoRenew() {
      return this.autoRenew;
   }

   /**
    * @param autoRenew the autoRenew to set
    */
   public void setAutoRenew(boolean autoRenew) {
      this.autoRenew = autoRenew;
   }

   /**
    * @return the billingDataValid
    */
   public boolean isBillingDataValid() {
      return this.billingDataValid;
   }

   /**
    * @param billingDataValid the billingDataValid to set
    */
   public void setBillingDataValid(boolean billingDataValid) {
      this.billingDataValid = billingDataValid;
   }

   /**
    * @return the billingMode
    */
   public String getBillingMode() {
      return this.billingMode;
   }

   /**
    * @param billingMode the billingMode to set
    */
   public void setBillingMode(String billingMode) {
      this.billingMode = billingMode;
   }

   /**
    * @return the nextSubscription
    */
   public Subscription getNextSubscription() {
      return this.nextSubscription;
   }

   /**
    * @param nextSubscription the nextSubscription to set
    */
   public void setNextSubscription(Subscription nextSubscription) {
      this.nextSubscription = nextSubscription;
   }

   /**
    * @return the billingData
    */
   public BillingData getBillingData() {
      return this.billingData;
   }

   /**
    * @param billingData the billingData to set
    */
   public void setBillingData(BillingData billingData) {
      this.billingData = billingData;
   }

   /**
    * @return the validUntil
    */
   public long getValidUntil() {
      return this.validUntil;
   }

   /**
    * @param validUntil the validUntil to set
    */
   public void setValidUntil(long validUntil) {
      this.validUntil = validUntil;
   }

   /**
    * Getter for the {@code billingProvider} field
    */
   public String getBillingProvider() {
      return this.billingProvider;
   }

   /**
    * Setter for the {@code billingProvider} field
    *
    * @param provider
    */
   public void setBillingProvider(String provider) {
      billingProvider = provider;
   }

   /**
    * Knows if this subscription was soft-canceled
    *
    * @return True if it was cancelled (has next subscription but autoRenew is
    *         set to false), false otherwise.
    */
   public boolean isSoftCanceled() {
      // A waiting next subscription combined with autoRenew turned off counts as a soft cancel.
      return getNextSubscription() != null && !isAutoRenew();
   }

   @Override
   public String toString() {
      // billingMode is printed where the text says "until"; validUntil is not part of the output.
      return accountType + " subscription until " + billingMode + " (" + billingProvider + ")";
   }

   /**
    * This class is used to hold the props of a billing receipt
    */
   public static class BillingData {

      /**
       * This is the purchaseState value that marks a receipt as charged.
       */
      public final static String PURCHASE_STATE_CHARGED = "charged";

      /**
       * The related product id of the receipt.
       */
      private String          productId;

      /**
       * The current purchase state of the subscription.
       */
      private String          purchaseState;

      public String getProductId() {
         return this.productId;
      }

      public void setProductId(String productId) {
         this.productId = productId;
      }

      public String getPurchaseState() {
         return this.purchaseState;
      }
   }
}
