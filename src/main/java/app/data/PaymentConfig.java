package app.data;

import java.util.ArrayList;

/**
 * A layout of columns and rows with its items and text blocks. The lists are stored as given,
 * without copying.
 */
public class PaymentConfig {
   private ArrayList<String> notes;
   private ArrayList<String> footers;
   private ArrayList<PaymentCondition> items;
   private int rows;
   private ArrayList<String> headers;
   private int columns;

   /**
    * The argument order (columns, rows, items, headers, footers, notes) differs from the field
    * order, so check callers when adding a field.
    */
   public PaymentConfig(int columns, int rows, ArrayList<PaymentCondition> items, ArrayList<String> headers, ArrayList<String> footers, ArrayList<String> notes) {
      this.columns = columns;
      this.rows = rows;
      this.items = items;
      this.headers = headers;
      this.footers = footers;
      this.notes = notes;
   }

   public ArrayList<String> getNotes() {
      return notes;
   }

   public ArrayList<String> getFooters() {
      return footers;
   }

   public ArrayList<PaymentCondition> getItems() {
      return items;
   }

   public int getRows() {
      return rows;
   }

   public ArrayList<String> getHeaders() {
      return headers;
   }

   public int getColumns() {
      return columns;
   }
}
