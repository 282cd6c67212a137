/*
 * Keeps an ordered, duplicate-free list of callback objects and passes each event to them in turn
 * until one returns a nonzero result. The three public invoke methods differ only in the opcode
 * they pass to dispatch, and the opcode decides which interface each stored object is cast to and
 * which argument reaches it. The list name is sent with every event as its first argument. After
 * release the instance must not be used, because its vector is set to null.
 */
import java.util.Vector;

/**
 * Stores callback targets and dispatches event callbacks.
 */
public final class CallbackList {
	/**
	 * Insertion order is dispatch order. addCallback never stores the same object twice, and
	 * dispatch removes null entries.
	 */
	private Vector callbacks = new Vector();
	public String name;

	public CallbackList(String name) {
		this.name = name;
	}

	/**
	 * Empties and drops the vector and the name. Any later add, clear or invoke on this instance
	 * then throws NullPointerException.
	 */
	public static void release(CallbackList instance) {
		if (instance != null) {
			instance.callbacks.removeAllElements();
			instance.callbacks = null;
			instance.name = null;
		}
	}

	public final void addCallback(Object callback) {
		// Vector.indexOf compares with equals, so an object equal to one already stored is
		// ignored.
		int idx = this.callbacks.indexOf(callback);
		if (idx < 0) {
			this.callbacks.addElement(callback);
		}
	}

	public final void clearCallbacks() {
		this.callbacks.removeAllElements();
	}

	public final Object getFirstCallback(int n) {
		// Returns element 0 whatever n is. On an empty list Vector.elementAt throws
		// ArrayIndexOutOfBoundsException.
		return this.callbacks.elementAt(0);
	}

	/**
	 * Opcode 0 calls Handler.handle(name, key, sValue), 1 calls Resolver.resolve(name, nValue),
	 * and 2 calls CallbackInputStream.score(name, key, obj). Any other opcode calls nothing and
	 * returns 0. For example, with [null, A returning 0, B returning 5, C], the null is removed, A
	 * is tried, B returns 5, and C is never called.
	 */
	private static int dispatch(Vector vector, String name, String key, int opcode, String sValue, int nValue, Object obj) {
		int result = 0;
		int size = vector.size();
		for (int i = 0; i < size; ++i) {
			Object callback = vector.elementAt(i);
			if (callback == null) {
				// Removing in place shifts the next element into slot i, so i and size both step
				// back to keep the loop from skipping it.
				vector.removeElementAt(i);
				--i;
				--size;
			} else {
				try {
					switch (opcode) {
						case 0: {
							Handler cb0 = (Handler)callback;
							result = cb0.handle(name, key, sValue);
							break;
						}
						case 1: {
							Resolver cb1 = (Resolver)callback;
							result = cb1.resolve(name, nValue);
							break;
						}
						case 2: {
							CallbackInputStream cb2 = (CallbackInputStream)callback;
							result = cb2.score(name, key, obj);
							break;
						}
					}
				}
				catch (Exception ex) {
					String typeName = "";
					switch (opcode) {
						case 0: {
							typeName = "CallbackString";
							break;
						}
						case 1: {
							typeName = "CallbackInt";
							break;
						}
						case 2: {
							typeName = "CallbackInputStream";
						}
					}
					String message = String.valueOf(callback) + " " + typeName + " Error," + ex.getMessage() + "\r" + name + "," + key + "," + opcode + "," + sValue + "," + nValue + "," + obj;
					System.out.println(message);
					result = 0;
				}
			}
			// stop after the first callback that handled the event
			if (i >= size || result != 0 || vector == null) break;
		}
		return result;
	}

	public final int invokeString(String event, String value) {
		return CallbackList.dispatch(this.callbacks, this.name, event, 0, value, 0, null);
	}

	public final int invokeInt(String event, int value) {
		return CallbackList.dispatch(this.callbacks, this.name, event, 1, null, value, null);
	}

	public final int invokeStream(String event, Object stream) {
		return CallbackList.dispatch(this.callbacks, this.name, event, 2, null, 0, stream);
	}
}
