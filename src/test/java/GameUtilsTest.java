import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class GameUtilsTest {

    @Test
    public void resourceVisible() {
        assertNotNull(GameUtils.openResource("/probe.txt"));
    }
}
