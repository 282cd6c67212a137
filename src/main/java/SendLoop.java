/*
 * Runs the writer thread of a SocketClient: while the connection is open it sends queued byte
 * arrays one at a time in queue order, and sleeps on the queue's monitor when nothing is waiting.
 * Producers share the queue with this loop and must notify on it after adding data, or the loop
 * stays asleep.
 */
import java.io.IOException;

final class SendLoop implements Runnable
{
    private SocketClient connection;

    SendLoop(SocketClient connection)
    {
        this.connection = connection;
    }

    public final void run()
    {
        while (!SocketClient.isClosed(connection))
        {
            if (!SocketClient.getQueue(connection).isEmpty())
            {
                try
                {
                    // The head is removed only after write and flush succeed; on an IOException
                    // the connection is closed with an error and the element stays queued.
                    byte[] bs = (byte[])SocketClient.getQueue(connection).elementAt(0);
                    connection.log.invokeString("Sending", String.valueOf(bs.length));
                    SocketClient.getOutput(connection).write(bs);
                    SocketClient.getOutput(connection).flush();
                    SocketClient.getQueue(connection).removeElementAt(0);
                    connection.log.invokeString("Send complete", String.valueOf(bs.length));
                    SocketClient current = connection;
                }
                catch (IOException ex)
                {
                    SocketClient.closeWith(connection, "Error", new StringBuffer("Error send data ").append(ex.getMessage()).toString());
                }
            }
            synchronized (SocketClient.getQueue(connection))
            {
                // Emptiness is checked again under the lock, so the loop waits only when nothing
                // is queued; a wakeup or interrupt just returns to the isClosed test.
                if (SocketClient.getQueue(connection).size() == 0)
                {
                    try
                    {
                        SocketClient.getQueue(connection).wait();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
            }
        }
    }
}
