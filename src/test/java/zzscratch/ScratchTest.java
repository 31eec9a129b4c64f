package zzscratch;

import java.io.OutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void find() throws Exception {
        final PrintStream orig = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            StringBuilder sb = new StringBuilder();
            public void write(int b) {
                sb.append((char) b);
                if (b == '\n') { String l = sb.toString(); sb.setLength(0); orig.print(l);
                    if (l.contains("Invalid ID")) new Throwable().printStackTrace(orig); }
            }
        }, true));
        com.quavizo.sdk.ui.GameSession.class.getName();
        java.lang.reflect.Method m = Class.forName("com.quavizo.sdk.ui.GameSession").getDeclaredMethod("start", String.class);
        m.setAccessible(true);
        Object s = m.invoke(null, "1");
        java.lang.reflect.Method lp = s.getClass().getDeclaredMethod("loginPage"); lp.setAccessible(true);
        lp.invoke(s);
        System.setErr(orig);
    }
}
