/*
 * Handles the product-details reply for ProductDetailsTask: it always closes the products spinner,
 * then with data either opens the observation dialog, feeding newline-separated suggestions to the
 * input's autocomplete, or opens the delete dialog for the task's list position.
 */
package pt.torvelio.comandas.activities;

import android.content.ContentValues;
import android.widget.ArrayAdapter;

import app.data.Callback;

class ProductDetailsCallback implements Callback {
    final ProductDetailsTask task;

    ProductDetailsCallback(ProductDetailsTask task) {
        this.task = task;
    }

    @Override
    public void onData(Object data) {
        task.mainActivity.productsProgress.dismiss();
        if (data != null) {
            ContentValues values = (ContentValues) data;
            String description = values.getAsString("Description");
            byte[] imgData = values.getAsByteArray("szImage");
            if (task.showObservations) {
                String observations = values.getAsString("Observations");
                // The dialog is shown before the adapter is set, and the adapter is attached only
                // when observationInput exists; empty observations keep the previous suggestion
                // array.
                task.mainActivity.showObservationDialog(description, imgData);
                if (!observations.isEmpty()) {
                    task.mainActivity.observationSuggestions = observations.split("\n");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(task.mainActivity, android.R.layout.simple_list_item_1, task.mainActivity.observationSuggestions);
                    if (task.mainActivity.observationInput != null) {
                        task.mainActivity.observationInput.setAdapter(adapter);
                    }
                }
            } else {
                task.mainActivity.showDeleteDialog(task.position, description, imgData);
            }
        }
    }

    @Override
    public void onDone() {
        task.mainActivity.productsProgress.dismiss();
    }
}
