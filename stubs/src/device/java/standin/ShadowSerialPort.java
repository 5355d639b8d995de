package standin;

import com.symevan.serialport.SerialPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for the phone's serial device nodes (not the SDK): a port opens the serial link put at its path. */
@Implements(SerialPort.class)
public class ShadowSerialPort {

    private SerialLink link;

    @Implementation
    protected void __constructor__(File device, int baudrate, int flags) throws IOException {
        link = SerialLink.of(device.getPath());
        if (link == null) {
            throw new IOException("no device at " + device);
        }
        link.open(baudrate);
    }

    @Implementation
    protected InputStream getInputStream() {
        return link.phoneInput();
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return link.phoneOutput();
    }

    @Implementation
    protected void close() {
        link.close();
    }
}
