/*
 * Tests a serial-port wrapper and its console program against a device script that creates a file
 * path and serves as the far end of the line. Class setup starts one device and lists both test
 * paths in the gnu.io.rxtx.SerialPorts property. It then lists the ports and opens the shared one
 * once, and the read and write tests reuse that port, with the device process's streams as the
 * other side. Main runs in a child JVM that gets the port name on stdin, and failed opens are
 * checked by capturing System.out.
 */
package serialio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs against the stand-in device of stubs/device.sh. A port stays owned by the JVM that opened
// it, so this JVM opens one port for all its tests and each child JVM gets a port of its own.
public class SerialIOTest {

    private static final String SHARED = "/tmp/serialio-test-shared";
    private static final String HANGUP = "/tmp/serialio-test-hangup";
    private static Process sharedDevice;
    private static SerialIO port;
    private static String[] ports;
    private static boolean opened;

    @BeforeClass
    public static void openSharedPort() throws Exception
    {
        sharedDevice = device(SHARED);
        // HANGUP is registered here along with SHARED so that the hangup test can open it later in
        // this same JVM.
        System.setProperty("gnu.io.rxtx.SerialPorts", SHARED + ":" + HANGUP);
        // As in Main, the ports are listed before one is opened: the library leaves open ones out.
        ports = SerialIO.getPorts();
        port = new SerialIO(SHARED);
        // The result is kept rather than asserted, so a failed open fails openTakesTheStandInPort
        // instead of the whole class setup.
        opened = port.open();
    }

    @AfterClass
    public static void stopSharedDevice()
    {
        sharedDevice.destroy();
    }

    @Test(timeout = 30000)
    public void mainWritesLightsOnThenOffToThePortItIsGiven() throws Exception
    {
        String path = "/tmp/serialio-test-main";
        Process device = device(path);
        Process main = main(path, path + "\n");
        try
        {
            // 21 bytes is exactly "LIGHTS ON\n" (10) plus "LIGHTS OFF\n" (11); readNBytes blocks
            // until all of them arrive, bounded by the test timeout.
            assertEquals("LIGHTS ON\nLIGHTS OFF\n", new String(device.getInputStream().readNBytes(21)));
        }
        finally
        {
            main.destroy();
            device.destroy();
        }
    }

    @Test(timeout = 30000)
    public void mainReportsAnEmptyPortName() throws Exception
    {
        // readAllBytes returns only once the child closes its output, so the captured text
        // includes both error lines.
        String out = new String(main("", "\n").getInputStream().readAllBytes());
        assertTrue(out, out.contains("Error: Port Name cannot be empty\nError: Could not open serial port"));
    }

    @Test
    public void getPortsListsTheConfiguredPort()
    {
        assertTrue(Arrays.asList(ports).contains(SHARED));
    }

    @Test
    public void openTakesTheStandInPort()
    {
        assertTrue(opened);
    }

    @Test
    public void openRefusesAnUnknownNameAndABaudRateBelowOne()
    {
        assertEquals("Error: No port named '/tmp/serialio-none'\n", failedOpen(new SerialIO("/tmp/serialio-none")));
        assertEquals("Error: BaudRate cannot be <= 0\n", failedOpen(new SerialIO(SHARED, 0)));
    }

    @Test(timeout = 10000)
    public void writeLineAndWriteReachTheFarEnd() throws Exception
    {
        assertTrue(port.writeLine("LIGHTS ON", true));
        assertTrue(port.write('!'));
        assertTrue(port.writeLine("OFF", false));
        // 14 bytes is "LIGHTS ON\n" (10) plus "!" (1) plus "OFF" (3); the false flag sends no line
        // feed after OFF.
        assertEquals("LIGHTS ON\n!OFF", new String(sharedDevice.getInputStream().readNBytes(14)));
    }

    @Test(timeout = 10000)
    public void readLineSkipsABareLineFeedAndKeepsTheCarriageReturn() throws Exception
    {
        OutputStream far = sharedDevice.getOutputStream();
        // The leading bare line feed checks that readLine skips an empty line, and the trailing
        // "A" is left over for read().
        far.write("\nOK\r\nA".getBytes());
        far.flush();
        assertEquals("OK\r", port.readLine());
        assertEquals('A', port.read());
    }

    @Test(timeout = 10000)
    public void readLineThrowsOnceTheDeviceHangsUp() throws Exception
    {
        Process device = device(HANGUP);
        SerialIO serialIO = new SerialIO(HANGUP);
        assertTrue(serialIO.open());
        device.destroy();
        // Waiting until the device has exited means readLine meets end of stream instead of
        // blocking on a live device.
        device.waitFor();
        assertThrows(EOFException.class, serialIO::readLine);
    }

    private static Process device(String path) throws Exception
    {
        // Deleting the path first makes the poll below wait for the new device to create it, not
        // accept a leftover file.
        new File(path).delete();
        Process device = new ProcessBuilder("sh", "stubs/device.sh", path)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The loop polls at most 100 times 50 ms, about 5 seconds, and returns the process even if
        // the path never appears.
        for (int i = 0; i < 100 && !new File(path).exists(); i++)
            Thread.sleep(50);
        return device;
    }

    private static Process main(String ports, String input) throws Exception
    {
        Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dgnu.io.rxtx.SerialPorts=" + ports,
                "serialio.Main").redirectErrorStream(true).start();
        main.getOutputStream().write(input.getBytes());
        // Closing stdin after the input gives Main end of input once it has read the port name.
        main.getOutputStream().close();
        return main;
    }

    private static String failedOpen(SerialIO serialIO)
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            assertFalse(serialIO.open());
        }
        finally
        {
            // Restoring System.out in finally keeps later output normal even when assertFalse
            // fails.
            System.setOut(stdout);
        }
        return out.toString();
    }
}
