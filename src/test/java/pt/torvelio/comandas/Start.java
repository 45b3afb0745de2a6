package pt.torvelio.comandas;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import stubs.TcpPrinter;

/**
 * The program's start (README, "Start"): the stand-ins of stubs/ on 127.0.0.1, then MainActivity
 * from the launcher, on a phone that grants what the app asks for and types nothing. Each screen
 * that comes up is printed (activity, visible texts, a dialog's texts); the last one is written
 * to target/start-screen.png. It runs for -Dstart.seconds (20).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @BeforeClass
    public static void standIns() throws Exception {
        File jobs = new File("target/printer-jobs");
        jobs.mkdirs();
        startStandIns(Integer.getInteger("backend.port", 8082), Integer.getInteger("cep.port", 8083),
                Integer.getInteger("redirect.port", 8084), Integer.getInteger("printer.port", 9100), new TcpPrinter(jobs));
        System.out.println("Back-end on " + server + ", CEP service as the HTTP proxy, redirect service as the HTTPS proxy, TCP printer on 127.0.0.1:" + printerPort);
    }

    @Test
    public void run() throws Exception {
        launch(null);
        String shown = "";
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 20);
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            Activity activity = top();
            Dialog dialog = dialogOf(activity);
            String screen = activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView())
                    + (dialog == null ? "" : "\n  dialog: " + texts(dialog.getWindow().getDecorView()));
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
            step();
            Thread.sleep(50);
        }
        if (!stack.isEmpty()) {
            writePng(top(), new File("target/start-screen.png"));
        }
    }

    /** The activity's window drawn into a bitmap, its dialog's window over it, centred. */
    private static void writePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last screen: " + file);
    }
}
