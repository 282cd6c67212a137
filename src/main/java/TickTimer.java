/**
 * Runs a background thread that, while running, advances a counter, reports it as "Tick" through
 * its callback list and sleeps for delay milliseconds. start creates a new worker only when the
 * timer is stopped. stop just clears the flag, so the worker exits after its current sleep.
 */
public final class TickTimer implements Runnable {
   private Thread thread;
   private int tick;
   private int delay = 1;
   private boolean running = false;
   /**
    * Thread priority 1, the lowest that Java allows.
    */
   private int priority = 1;
   public CallbackList logger = new CallbackList("TimerClient");

   private synchronized void dispose() {
      this.stop();
      CallbackList.release(this.logger);
      this.logger = null;
   }

   public static void release(TickTimer timer) {
      if (timer != null) {
         timer.dispose();
      }

   }

   public final synchronized void start() {
      if (!this.running) {
         this.running = true;
         this.thread = new Thread(this);
         this.thread.setPriority(this.priority);
         this.thread.start();
      }

   }

   public final synchronized void stop() {
      this.running = false;
   }

   public final synchronized boolean isRunning() {
      return this.running;
   }

   public final synchronized void resetTick(int timeout) {
      // Zeroes the counter, so the next reported tick is 1.
      this.tick = 0;
   }

   public final synchronized void setDelay(int interval) {
      this.delay = interval;
   }

   public final void run() {
      Thread self = Thread.currentThread();
      // a worker that a stop() and start() replaced ends at its next check
      while(this.running && this.thread == self) {
         // wrap the tick counter
         if (this.tick == 1000000 * 10) {
            this.tick = 0;
         } else {
            ++this.tick;
         }

         // Reads logger once into a local, so a dispose that nulls it between the check and the
         // call cannot cause a null dereference.
         CallbackList log = this.logger;
         if (log != null) {
            log.invokeInt("Tick", this.tick);
         }

         try {
            Thread.sleep(this.delay);
         } catch (Exception e) {
         }
      }

      synchronized (this) {
         // Clears the thread reference only if it still names this worker, so a newer worker's
         // reference survives.
         if (this.thread == self) {
            this.thread = null;
         }
      }
   }
}
