import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One TCP connection to the server. The reader thread calls receive; send only queues, and a
 * SendLoop thread writes the queue. Send and close events go to the log list.
 */
public final class SocketClient
{
    public CallbackList log = new CallbackList("Socket");
    private StreamConnection connection;
    private DataInputStream input;
    private OutputStream output;
    private Vector queue = new Vector();
    private boolean closed = false;

    public SocketClient(Object owner)
    {
        log.addCallback(owner);
    }

    /**
     * Returns false when the connection cannot be opened, after closing with an "Error" event, or
     * when it was closed while opening.
     */
    public final boolean open(String host, int port)
    {
        try
        {
            StreamConnection c = (StreamConnection)Connector.open(new StringBuffer("socket://").append(host).append(":").append(port).toString());
            synchronized (queue)
            {
                connection = c;
                if (!closed)
                {
                    input = c.openDataInputStream();
                    output = c.openOutputStream();
                    return true;
                }
            }
            c.close();
        }
        catch (Exception ex)
        {
            closeWith(this, "Error", new StringBuffer("Error connect ").append(ex.getMessage()).toString());
        }
        return false;
    }

    public static boolean isClosed(SocketClient conn)
    {
        return conn.closed;
    }

    public static Vector getQueue(SocketClient conn)
    {
        return conn.queue;
    }

    public static OutputStream getOutput(SocketClient conn)
    {
        return conn.output;
    }

    /**
     * Only the first close is reported on the log. The queue is kept and notified, so a SendLoop
     * waiting on it wakes and ends.
     */
    public static void closeWith(SocketClient conn, String event, String message)
    {
        synchronized (conn.queue)
        {
            if (conn.closed)
            {
                return;
            }
            conn.closed = true;
            try
            {
                if (conn.input != null) conn.input.close();
                if (conn.output != null) conn.output.close();
                if (conn.connection != null) conn.connection.close();
            }
            catch (IOException ex)
            {
            }
            conn.queue.notifyAll();
        }
        conn.log.invokeString(event, message);
    }

    /**
     * Blocks until exactly length bytes have arrived; null at the end of the stream or on error.
     */
    public final byte[] receive(int length)
    {
        byte[] data = new byte[length];
        try
        {
            input.readFully(data);
            return data;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public final void send(byte[] data)
    {
        if (data != null)
        {
            synchronized (queue)
            {
                if (!closed)
                {
                    queue.addElement(data);
                    queue.notify();
                }
            }
        }
    }
}
