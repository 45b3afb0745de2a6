/*
 * Runnable that starts a productdetails request for MainActivity's selected product, enterprise
 * and user, stores the ServerRequestTask as the activity's currentTask and passes itself to
 * ProductDetailsCallback so the reply sees showObservations and position.
 */
package pt.torvelio.comandas.activities;

import app.data.RequestParam;
import app.data.ServerRequestTask;

class ProductDetailsTask implements Runnable {
    final MainActivity mainActivity;
    final boolean showObservations;
    final int position;

    ProductDetailsTask(MainActivity mainActivity, boolean showObservations, int position) {
        this.mainActivity = mainActivity;
        this.showObservations = showObservations;
        this.position = position;
    }

    @Override
    public void run() {
        // The product code is read when run executes, not when the task is built.
        mainActivity.currentTask = new ServerRequestTask(mainActivity, "TRANSCEIVE", new ProductDetailsCallback(this));
        mainActivity.currentTask.execute(new RequestParam("op", "productdetails"),
                new RequestParam("ent", String.valueOf(MainActivity.enterpriseId)),
                new RequestParam("code", mainActivity.selectedProductCode),
                new RequestParam("usrid", String.valueOf(MainActivity.userId)));
    }
}
