package serialio;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Settings are only stored until open() applies them. Changing the baud rate or timeout afterwards
 * does not affect a port that is already open.
 */
public class SerialIO {
    
    // Get an array with the names of all the available serial ports
    public static String[] getPorts()
    {
        // Create an ArrayList to store port names
        ArrayList<String> ports = new ArrayList<>();
        
        // Create a list to store a serial port's metadata
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier port;
        
        // Add each port name to the ArrayList
        while (portList.hasMoreElements()) 
        {
            port = (CommPortIdentifier) portList.nextElement();
            ports.add(port.getName());
        }
        
        // Convert the ArrayList to an Array
        String[] portNames = new String[ports.size()];
        // Because the array is presized to the list length, toArray fills it in place.
        portNames = ports.toArray(portNames);
        
        // Return the String Array with the port names
        return portNames;
    }
    
    // Default constructor
    public SerialIO()
    {
        // Initialize with the following settings (everything is editable)
        this(null, 9600, 2000);
    }
    
    // Constructor to set the port name
    public SerialIO(String portName)
    {
        // Initialize with the following settings (everything is editible)
        this(portName, 9600, 2000);
    }
    
    // Constructor to set the port name and baud rate
    public SerialIO(String portName, int baudRate)
    {
        // Initialize with the following settings (everything is editable)
        this(portName, baudRate, 2000);
    }
    
    // Constructor to set the port name, baud rate and timeout
    public SerialIO(String portName, int baudRate, int timeout)
    {
        this.portName = portName;
        this.baudRate = baudRate;
        this.timeout = timeout;
        this.serialPort = null;
    }
    
    // Method to set the port name
    public void setPortName(String name)
    {
        this.portName = name;
    }
    
    // Method to set the baud rate
    public void setBaudRate(int baudRate)
    {
        this.baudRate = baudRate;
    }
    
    // Method to get the port name
    public String getPortName()
    {
        return this.portName;
    }
    
    // Method to get the baud rate
    public int getBaudRate()
    {
        return this.baudRate;
    }
    
    // Method to set the timeout
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }
    
    // Method to get the timeout
    public int getTimeout()
    {
        return this.timeout;
    }
    
    // Method to open the serial port
    public boolean open()
    {
        // Check that the port name and baud rate have been set
        if (getPortName() == null || getPortName().isEmpty())
        {
            System.out.println("Error: Port Name cannot be empty");
            return false;
        }
        // Only zero and negative rates are caught here. A positive rate the port does not accept
        // fails in setSerialPortParams and is reported by the generic catch.
        if (getBaudRate() <= 0)
        {
            System.out.println("Error: BaudRate cannot be <= 0");
            return false;
        }
        
        // Check that a port with the given name exists
        CommPort commPort = null;
        try 
        {
            // Get port identifier for the given port name
            CommPortIdentifier commPortId = CommPortIdentifier.getPortIdentifier(getPortName());
            
            // Connect to serial port
            commPort = commPortId.open("SerialPortApplication", timeout);
            
            // If commPort is a serial port
            if (commPort instanceof SerialPort)
            {
                // Downcast to port type: SerialPort
                this.serialPort = (SerialPort) commPort;
                
                // Set the port settings (baud rate, data bits, stop bit, parity)
                this.serialPort.setSerialPortParams(baudRate, 
                                                    SerialPort.DATABITS_8, 
                                                    SerialPort.STOPBITS_1, 
                                                    SerialPort.PARITY_NONE);
                
                // Initialize the InputStream and OutputStream
                this.in = this.serialPort.getInputStream();
                this.out = this.serialPort.getOutputStream();
                
                // Return true to signify successful serial port opening
                return true;
            }
            else
            {
                commPort.close();
                System.out.println("Error: " + getPortName() + " is not a serial port");
                return false;
            }
        } 
        catch (NoSuchPortException e)
        {
            System.out.println("Error: No port named '" + getPortName() + "'");
            return false;
        }
        catch (PortInUseException e)
        {
            System.out.println("Error: Port '" + getPortName() + "' is in use");
            return false;
        }
        catch (Exception e)
        {
            // Release the port if it was opened but could not be set up
            if (commPort != null)
                commPort.close();
            System.out.println("Error: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Returns the next byte as 0 to 255, or -1 at end of stream. The stream is set only by a
     * successful open(), so calling this earlier throws NullPointerException, which is not caught.
     */
    public int read()
    {
        try
        {
            return this.in.read();
        } 
        catch (IOException e)
        {
            System.out.println("Error: " + e.getMessage());
            return -1; // -1 implies no data read or error
        }
    }
    
    /**
     * Reads up to a LF byte (10), which is dropped. A CR is kept, so "OK\r\n" yields "OK\r". Each
     * byte becomes one char. A bare LF means another read; -1 at once, as after the device hangs
     * up, throws EOFException.
     */
    public String readLine() throws Exception
    {
        int singleChar = 0; // The read bytes from the input stream
        String line = ""; // A string to hold the read line from the serial port
        
        // Read a string from the serial port until a new line is encountered
        while ( (singleChar = this.in.read()) != -1 && singleChar != 10 )
        {
            line += (char) singleChar;
        }
        
        // Recursively read until a non-empty string is returned; at end of stream there is none
        if (line.equals("") && singleChar == -1)
            throw new EOFException("End of stream");
        if (line.equals(""))
            return readLine();
        else
            return line;
    }
    
    /**
     * OutputStream.write keeps only the low 8 bits of value.
     */
    public boolean write(int value)
    {
        try
        {
            this.out.write(value);
            return true;
        } 
        catch (IOException e)
        {
            System.out.println("Error: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Each char goes out as its own single byte. "LIGHTS ON" plus the newline is 10 bytes. On the
     * first failed byte it returns false, and the bytes before it have already been sent.
     */
    public boolean writeLine(String line, boolean addNewLine)
    {
        // Append a new line character to the end of the line if addNewLine = true
        if (addNewLine)
            line += '\n';
        
        // Attempt the write the line to the outputstream
        for (int i = 0; i < line.length(); i++)
            if (!write(line.charAt(i))) {
                System.out.println("Error: Failed to write line");
                return false;
            }
        return true;
    }
     
    @Override
    public String toString()
    {
        // Reports only the stored settings, not whether the port is open.
        return "[baudrate=" + this.baudRate + "]" +
               "[portName=" + this.portName + "]" +
               "[timeout=" + this.timeout + "]";
    }
    
    private int baudRate;
    private String portName;
    /**
     * serialPort, in and out stay null until open() succeeds.
     */
    private SerialPort serialPort;
    private InputStream in;
    private OutputStream out;
    private int timeout;
}
