/*
 * Drives a CAN adapter over a serial port or a TCP socket by sending ASCII command lines ended by
 * CR and reading frame lines back. openCanbus sets up the streams. startPolling sends the open
 * command and starts a daemon reader thread. closeCanbus sends the close command, stops the reader
 * and releases the port. The reader splits incoming bytes into lines, and parseLine turns frame
 * lines into CanbusMessage objects; those that pass the mask and filter tables are queued in
 * rxBuffer for receiveMessage, which guards the queue with its own lock.
 */
package canbus;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

/**
 * Driver for the USB CAN adapter, a serial port that speaks ASCII lines ending with CR, or the same
 * adapter reached over TCP. Received frames that pass the acceptance filters are queued.
 */
public class CandapterPort
{
    /**
     * A successful openCanbus sets socket for a TCP name and serialPort otherwise; closeCanbus
     * closes whichever is non-null and then clears both.
     */
    private SerialPort serialPort;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Thread readerThread;
    /**
     * Volatile because closeCanbus clears it on the caller's thread while the reader thread tests
     * it on each pass.
     */
    private volatile boolean polling = false;
    /**
     * Accepted frames, oldest first. It is locked on its own monitor, so taking frames never waits
     * on writeLine or the filter lock.
     */
    private final LinkedList<CanbusMessage> rxBuffer = new LinkedList<CanbusMessage>();
    /**
     * Maps a mask number to its mask bits, as set by setMask.
     */
    private final Map<Integer, Integer> masks = new HashMap<Integer, Integer>();
    /**
     * Maps a filter number to the pair {mask number, id}; accepts looks the mask number up in
     * masks.
     */
    private final Map<Integer, int[]> filters = new HashMap<Integer, int[]>();

    /**
     * Returns the system paths of the serial ports jSerialComm finds, in the form openCanbus
     * expects.
     */
    public static Vector<String> getPorts()
    {
        Vector<String> ports = new Vector<String>();
        for(SerialPort port : SerialPort.getCommPorts())
        {
            ports.add(port.getSystemPortPath());
        }
        return ports;
    }

    /**
     * Opens a serial port by its path, or "TCP:host:port" for an adapter on the network.
     */
    public boolean openCanbus(String name)
    {
        try
        {
            // The last colon splits host from port, so "TCP:adapter:2000" connects to host adapter
            // on port 2000 and waits at most 2000 ms.
            if(name.startsWith("TCP:"))
            {
                int colon = name.lastIndexOf(':');
                socket = new Socket();
                socket.connect(new InetSocketAddress(name.substring(4, colon), Integer.parseInt(name.substring(colon + 1))), 2000);
                // A read that waits 100 ms throws SocketTimeoutException, which is an
                // InterruptedIOException, so readLines loops back and tests polling instead of
                // blocking.
                socket.setSoTimeout(100);
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                return true;
            }
            serialPort = SerialPort.getCommPort(name);
            // 115200 baud, 8 data bits, one stop bit, no parity. The 100 ms semi-blocking read
            // timeout lets the reader loop notice that polling was cleared.
            serialPort.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
            // If the port will not open, serialPort is cleared and no streams are taken from it.
            if(!serialPort.openPort())
            {
                serialPort = null;
                return false;
            }
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            return true;
        }
        catch(Exception e)
        {
            // Any failure, such as a bad port number, a refused connection or a connect timeout,
            // is printed and gives false with both handles cleared.
            System.err.println(e);
            socket = null;
            serialPort = null;
            return false;
        }
    }

    /**
     * Sends S followed by the decimal code as given; like every command, writeLine drops it when
     * no port is open.
     */
    public void setBaudrate(int code)
    {
        writeLine("S" + code);
    }

    /**
     * Needs a successful openCanbus first; with no input stream it does nothing.
     */
    public void startPolling()
    {
        if(inputStream == null)
            return;
        writeLine("O");
        polling = true;
        readerThread = new Thread(new Runnable()
        {
            public void run()
            {
                readLines(inputStream);
            }
        });
        // Daemon, so a reader still waiting in read does not keep the JVM alive.
        readerThread.setDaemon(true);
        readerThread.start();
    }

    public void closeCanbus()
    {
        if(outputStream == null)
            return;
        // C is written while the stream is still open. Clearing polling then lets the reader leave
        // at its next read timeout, about 100 ms, well within the 500 ms join.
        writeLine("C");
        polling = false;
        try
        {
            if(readerThread != null)
                readerThread.join(500);
        }
        catch(InterruptedException e)
        {
        }
        // Streams are closed only after the reader has had time to stop; an interrupt during the
        // join is ignored and closing goes ahead.
        try
        {
            if(socket != null)
                socket.close();
            if(serialPort != null)
                serialPort.closePort();
        }
        catch(IOException e)
        {
            System.err.println(e);
        }
        // All handles are cleared, so later writes and startPolling do nothing until openCanbus
        // succeeds again.
        socket = null;
        serialPort = null;
        inputStream = null;
        outputStream = null;
    }

    public void writeMessage(CanbusMessage message)
    {
        writeLine(message.toString());
    }

    /**
     * Synchronized so that command lines from different threads never interleave. Each line gets a
     * CR and is flushed at once, and write errors are only printed.
     */
    private synchronized void writeLine(String line)
    {
        if(outputStream == null)
            return;
        try
        {
            outputStream.write((line + "\r").getBytes("US-ASCII"));
            outputStream.flush();
        }
        catch(IOException e)
        {
            System.err.println(e);
        }
    }

    public int getRxSize()
    {
        synchronized(rxBuffer)
        {
            return rxBuffer.size();
        }
    }

    // Oldest first, null when empty
    public CanbusMessage receiveMessage()
    {
        synchronized(rxBuffer)
        {
            return rxBuffer.poll();
        }
    }

    /**
     * A mask number set again replaces its earlier value.
     */
    public synchronized void setMask(int mask, int value, boolean extended)
    {
        masks.put(mask, value);
    }

    /**
     * A filter number set again replaces its earlier filter.
     */
    public synchronized void setFilter(int filter, int mask, int id, boolean extended)
    {
        filters.put(filter, new int[] { mask, id });
    }

    /**
     * Every frame passes until a filter is set; then it must match a set filter on the bits of the
     * mask that filter names (an unset mask compares the whole id).
     */
    synchronized boolean accepts(int id)
    {
        if(filters.isEmpty())
            return true;
        for(int[] filter : filters.values())
        {
            // Example: mask 0 is 0x7F0 and filter {0, 0x100}. Id 0x10A gives 0x10A & 0x7F0 =
            // 0x100, which equals 0x100 & 0x7F0, so it passes. Id 0x20A gives 0x200 and fails
            // unless another filter matches.
            Integer mask = masks.get(filter[0]);
            // An unset mask keeps all 29 id bits, so the filter then needs an exact id match.
            int value = (mask == null) ? 0x1FFFFFFF : mask;
            if((id & value) == (filter[1] & value))
                return true;
        }
        return false;
    }

    private void readLines(InputStream in)
    {
        StringBuilder line = new StringBuilder();
        // Each byte becomes the char of the same value, 0 to 255.
        byte[] chunk = new byte[256];
        while(polling)
        {
            int count;
            try
            {
                count = in.read(chunk);
            }
            catch(InterruptedIOException e)
            {
                // A read timeout is not an error; loop back and test polling.
                continue;
            }
            catch(IOException e)
            {
                // Any other I/O error ends the reader, as does end of stream below; polling stays
                // true after either.
                break;
            }
            if(count < 0)
                break;
            for(int i = 0; i < count; i++)
            {
                char c = (char) (chunk[i] & 0xFF);
                // CR or BEL ends a line. The partial line is kept across reads, so a frame split
                // between two chunks is joined. An empty line still reaches parseLine and is
                // skipped there.
                if(c == '\r' || c == 0x07)
                {
                    parseLine(line.toString().trim());
                    line.setLength(0);
                }
                else
                    line.append(c);
            }
        }
    }

    // t<iii><l><dd>... or T<iiiiiiii><l><dd>...; anything else is skipped
    void parseLine(String line)
    {
        boolean extended = line.startsWith("T");
        int idDigits = extended ? 8 : 3;
        // The shortest usable line holds the prefix letter, all id digits and one length digit,
        // such as the five characters of t1230.
        if(!(extended || line.startsWith("t")) || line.length() < idDigits + 2)
            return;
        try
        {
            // Example: t1232AABB gives id 0x123, length 2 and data AABB. Any characters after the
            // 2 × length data digits are ignored.
            int id = Integer.parseInt(line.substring(1, 1 + idDigits), 16);
            int length = Integer.parseInt(line.substring(1 + idDigits, 2 + idDigits));
            // A line too short for its length digit, or a non-hex digit, throws and is caught
            // below. The message is built before the filters decide whether to keep it.
            CanbusMessage message = new CanbusMessage(id, length, line.substring(2 + idDigits, 2 + idDigits + 2 * length), extended);
            if(accepts(id))
            {
                synchronized(rxBuffer)
                {
                    rxBuffer.add(message);
                }
            }
        }
        catch(RuntimeException e)
        {
            // A malformed line is reported and dropped, and the reader keeps running.
            System.err.println("Bad frame line: " + line);
        }
    }
}
