/*
 * The start (not part of the app): opens the app in its host, Robolectric, against the stand-in
 * web service (AppDriver), then follows steps read from the file named by the first argument, or
 * from standard input, one per line, and prints the screen after each, and a toast shown since the last step:
 *   tap <view id>              type <view id> <text>        choose <view id> <position>
 *   press <text on screen>
 *   back                       wait <screen class name>     sleep <milliseconds>
 *   png <file>                 texts                        signin
 * Lines starting with # are skipped. scripts/start.sh runs it.
 */
package stub.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartSession {

    /** A system property: Robolectric loads this class again in its own class loader. */
    private static final String STEPS = "start.steps";
    private static int toastsShown;

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty(STEPS, args[0]);
        }
        Result result = new JUnitCore().run(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppDriver app = new AppDriver().start();
        String file = System.getProperty(STEPS);
        try (BufferedReader steps = new BufferedReader(file == null
                ? new InputStreamReader(System.in) : new FileReader(file))) {
            app.launch();
            show(app, "start");
            String line;
            while ((line = steps.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                step(app, line.split("\\s+", 3));
                show(app, line);
            }
        } finally {
            app.stop();
        }
    }

    private static void step(AppDriver app, String[] step) throws Exception {
        switch (step[0]) {
            case "tap": app.tap(app.id(step[1])); break;
            case "press": app.tapText(step.length > 2 ? step[1] + " " + step[2] : step[1]); break;
            case "type": app.type(app.id(step[1]), step.length > 2 ? step[2] : ""); break;
            case "choose": app.choose(app.id(step[1]), Integer.parseInt(step[2])); break;
            case "back": app.back(); break;
            case "wait": app.waitFor(step[1], () -> step[1].equals(app.fragmentName())); break;
            case "sleep": app.idleFor(Duration.ofMillis(Long.parseLong(step[1]))); break;
            case "png": app.savePng(new File(step[1])); System.out.println("saved " + step[1]); break;
            case "texts": break;
            case "signin": app.signIn(); break;
            default: throw new IllegalArgumentException("Unknown step: " + step[0]);
        }
    }

    private static void show(AppDriver app, String step) {
        System.out.println("== " + step + " -> " + app.fragmentName());
        for (String text : app.texts()) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("   toast: " + app.toast());
        }
    }
}
