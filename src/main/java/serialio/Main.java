package serialio;

import java.util.Scanner;

public class Main {

    public static void main(String[] args)
    {
        SerialIO serialPort = new SerialIO();
        
        // Print the names of all the available serial ports 
        System.out.println("Ports Found:");
        for (String s : SerialIO.getPorts())
            System.out.println(s);
        
        // Get the port name by user input
        Scanner scan = new Scanner(System.in);
        System.out.println("Enter Port Name: ");
        // The name is used as typed. An empty line is not rejected here; open() reports it and
        // returns false.
        serialPort.setPortName(scan.nextLine());
        
        // Print the serial port settings
        System.out.println(serialPort.toString());
        
        // Open the serial port
        if (!serialPort.open()) {
            System.out.println("Error: Could not open serial port");
            System.exit(0);
        }
        
        // Write 'LIGHTS ON' and 'LIGHTS OFF' to the serial port every second
        try
        {
            // Only an interrupt ends this loop. The result of writeLine is not checked, so failed
            // writes do not stop it.
            while (true) 
            {
                serialPort.writeLine("LIGHTS ON", true);
                Thread.sleep(1000);
                serialPort.writeLine("LIGHTS OFF", true);
                Thread.sleep(1000);
            }
        }
        catch (InterruptedException ex) 
        {
            System.exit(0);   
        }
    }
    
}
