/*
 * Builds Yahoo protocol commands as text and frames them as bytes. Each public method assembles a
 * command string and passes it to buildPacket. buildPacket converts the string with
 * MessageHandler.toAsciiBytes and prefixes two length bytes taken from MessageHandler.toBase256 of
 * the payload size. Fields after the command name are separated by HelpTexts.encodedC, except for
 * the auth command, which uses spaces. loginId and password are read only by authPacket.
 */
import java.io.ByteArrayOutputStream;

/**
 * Builds Yahoo auth, status and message packets.
 */
public final class YahooPacketBuilder {
	public String loginId = "";
	public String password = "";

	/**
	 * Wraps payload bytes in the Yahoo length frame.
	 */
	private static byte[] buildPacket(String command) {
		byte[] payload = MessageHandler.toAsciiBytes(command);
		int[] length = MessageHandler.toBase256(payload.length);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// ByteArrayOutputStream.write(int) stores only the low 8 bits of each length value.
			bos.write(length[0]);
			bos.write(length[1]);
			bos.write(payload);
		}
		catch (Exception exception) {
		}
		return bos.toByteArray();
	}

	/**
	 * Builds the Yahoo authentication packet.
	 */
	public final byte[] authPacket() {
		// For example, loginId "john" and password "pw" give "AUTH2.0.5 john pw".
		return YahooPacketBuilder.buildPacket("AUTH2.0.5 " + this.loginId + " " + this.password);
	}

	/**
	 * Builds the status update packet.
	 */
	public final byte[] statusPacket(int statusCode, String custom, boolean idle) {
		String statusText = "";
		String busyFlag = "0";
		// Codes 10, 11 and any unlisted code leave the text empty with flag "0". The flag is "1"
		// only for codes 3, 5, 7 and 8, and for 99 when idle is true.
		if (statusCode == 0) {
			statusText = "AVAILABLE";
		} else if (statusCode == 1) {
			statusText = "BRB";
		} else if (statusCode == 2) {
			statusText = "BUSY";
		} else if (statusCode == 3) {
			statusText = "Not At Home";
			busyFlag = "1";
		} else if (statusCode == 4) {
			statusText = "NOTATDESK";
		} else if (statusCode == 5) {
			statusText = "Not In The Office";
			busyFlag = "1";
		} else if (statusCode == 6) {
			statusText = "ONPHONE";
		} else if (statusCode == 7) {
			statusText = "On Vacation";
			busyFlag = "1";
		} else if (statusCode == 8) {
			statusText = "Out To Lunch";
			busyFlag = "1";
		} else if (statusCode == 9) {
			statusText = "Stepped Out";
		} else if (statusCode == 12) {
			statusText = "INVISIBLE";
		} else if (statusCode == 99) {
			statusText = custom;
			if (idle) {
				busyFlag = "1";
			}
		}
		System.out.println(String.valueOf(statusText) + busyFlag);
		// For example, statusPacket(3, x, false) frames "STATUS", separator, "Not At Home",
		// separator, "1".
		return YahooPacketBuilder.buildPacket("STATUS" + HelpTexts.encodedC + statusText + HelpTexts.encodedC + busyFlag);
	}

	/**
	 * Builds an add-contact request packet.
	 */
	public final byte[] addContactPacket(String group, String user) {
		// The group and the user are joined by a colon within one field. removeUserPacket uses the
		// same layout.
		return YahooPacketBuilder.buildPacket("0ADD_REQ" + HelpTexts.encodedC + group + ":" + user);
	}

	/**
	 * Builds a remove-user packet.
	 */
	public final byte[] removeUserPacket(String group, String user) {
		return YahooPacketBuilder.buildPacket("0RM_USER" + HelpTexts.encodedC + group + ":" + user);
	}

	/**
	 * Builds an accept-contact response packet.
	 */
	public final byte[] acceptContactPacket(String user) {
		// The final field is "1" to accept. denyContactPacket sends the same packet with "0".
		return YahooPacketBuilder.buildPacket("0ADD_RESP" + HelpTexts.encodedC + user + HelpTexts.encodedC + "1");
	}

	/**
	 * Builds a deny-contact response packet.
	 */
	public final byte[] denyContactPacket(String user) {
		return YahooPacketBuilder.buildPacket("0ADD_RESP" + HelpTexts.encodedC + user + HelpTexts.encodedC + "0");
	}

	/**
	 * Builds an instant message packet.
	 */
	public final byte[] messagePacket(String to, String message) {
		return YahooPacketBuilder.buildPacket("0MSG" + HelpTexts.encodedC + to + HelpTexts.encodedC + message);
	}

	/**
	 * Builds a ping packet.
	 */
	public final byte[] pingPacket() {
		return YahooPacketBuilder.buildPacket("PING");
	}

	/**
	 * Builds a close packet.
	 */
	public final byte[] closePacket() {
		return YahooPacketBuilder.buildPacket("CLOSE");
	}
}
