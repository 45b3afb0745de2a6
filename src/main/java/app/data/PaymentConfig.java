package app.data;

import java.util.ArrayList;

/**
 * Payment type and default, conditions, methods and coin buttons. The lists are stored as given,
 * without copying.
 */
public class PaymentConfig {
   private ArrayList<String> coinDescriptions;
   private ArrayList<String> coinValues;
   private ArrayList<PaymentCondition> items;
   private int paymentDefault;
   private ArrayList<String> paymentMethods;
   private int paymentType;

   /**
    * The argument order (type, default, items, methods, coin values and descriptions) differs from the field
    * order, so check callers when adding a field.
    */
   public PaymentConfig(int paymentType, int paymentDefault, ArrayList<PaymentCondition> items, ArrayList<String> paymentMethods, ArrayList<String> coinValues, ArrayList<String> coinDescriptions) {
      this.paymentType = paymentType;
      this.paymentDefault = paymentDefault;
      this.items = items;
      this.paymentMethods = paymentMethods;
      this.coinValues = coinValues;
      this.coinDescriptions = coinDescriptions;
   }

   public ArrayList<String> getCoinDescriptions() {
      return coinDescriptions;
   }

   public ArrayList<String> getCoinValues() {
      return coinValues;
   }

   public ArrayList<PaymentCondition> getItems() {
      return items;
   }

   public int getPaymentDefault() {
      return paymentDefault;
   }

   public ArrayList<String> getPaymentMethods() {
      return paymentMethods;
   }

   public int getPaymentType() {
      return paymentType;
   }
}
