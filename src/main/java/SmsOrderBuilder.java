/*
 * Builds an SMS payment order from a bundled configuration resource. createOrder validates the ids
 * and the amount. resolvePaymentCode then reads the whole resource once and picks, at random, one
 * payment code whose listed amount equals the requested one. buildOrderFields takes the
 * destination, description, channel and free parameter from the same text and returns six strings,
 * which createOrder copies into a PaymentInfo. Several values are stored encoded and pass through
 * decodeConfig, and short messages pack the ids with encodeId.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public class SmsOrderBuilder {
	private static final Random random = new Random();
	
	private static String[] resolvePaymentCode(String cpId, String gameId,
			String actionId, String modelId, final int eurosTimes2) {
		boolean codeConfirmed = false;

		try {
			Vector validPaymentCodes = null;
			String configText = SmsOrderBuilder.readConfig();
			String rawMap = SmsOrderBuilder.getConfigValue(configText, "DJSMSCode3");
			// A missing or empty code list leaves codeConfirmed false, so the method throws below.
			if (rawMap != null && rawMap.length() != 0) {
				String decodedMap = SmsOrderBuilder.decodeConfig(rawMap);
				String[] configEntries = SmsOrderBuilder.split(decodedMap, ";");
				int amountInEuros;
				validPaymentCodes = new Vector();
				for (String configEntry : configEntries) {
					int delimiterIndex = configEntry
							.indexOf(PURCHASE_AMOUNT_DELIMITER);
					// Entries have the form code|amount. An entry with no delimiter, or with the
					// delimiter first, is skipped. A non-numeric amount throws
					// NumberFormatException out of this method.
					if (delimiterIndex > 0) {
						String paymentCode = configEntry.substring(0,
								delimiterIndex);
						amountInEuros = Integer.parseInt(configEntry
								.substring(delimiterIndex + 1));
						// Only codes listed for exactly the requested amount are kept, so several
						// codes for one amount make a pool to choose from.
						if (eurosTimes2 != amountInEuros) {
							continue;
						}
						codeConfirmed = true;
						validPaymentCodes.addElement(paymentCode);
					}
				}
			}
			if (!codeConfirmed) {
				throw new IllegalArgumentException("必须提供至少一个收费代码！");
			}
			if (!codeConfirmed) {
				return null;
			}
			// 从有效的支付代码中按照模数生成随机数
			String paymentCode = (String) validPaymentCodes
					.elementAt(SmsOrderBuilder.randomBelow(validPaymentCodes
							.size()));
			// 现在让我们建立那些订单的信息.
			return SmsOrderBuilder.buildOrderFields(configText, paymentCode,
					String.valueOf(eurosTimes2), cpId, gameId, actionId, modelId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException while reading the resource, which is printed and then
		// turned into an IllegalArgumentException.
		throw new IllegalArgumentException("未找到收费代码！");
	}
	
	private static String[] buildOrderFields(String configText,
			String paymentCode, String purchaseAmount, String cpId,
			String gameId, String actionId, String modelId) {
		String destinationNumber = SmsOrderBuilder
				.decodeConfig(SmsOrderBuilder.getConfigValue(configText,
						"DJSMSDest3"));
		String purchaseDescription = SmsOrderBuilder.getConfigValue(configText,
				"DJSMSDesc3");
		StringBuffer buf = new StringBuffer();
		// Replaces only the first placeholder. For example, "Pay #MONEY# now" with amount "4"
		// becomes "Pay 4 now".
		int idx = purchaseDescription.indexOf(AMOUNT_PLACEHOLDER);
		if (idx != -1) {
			buf.append(purchaseDescription.substring(0, idx));
			buf.append(purchaseAmount);
			buf.append(purchaseDescription.substring(idx
					+ AMOUNT_PLACEHOLDER.length()));
			purchaseDescription = buf.toString();
		}
		// When the flag is "1", the ids are packed into a five-character base-62 code. Otherwise
		// every id is appended as plain digits.
		boolean compressedMessage = "1".equals(SmsOrderBuilder.getConfigValue(configText,
				"DJSMSShortCode3"));
		// 获取短代码运营商渠道
		String operatorChannel = SmsOrderBuilder.decodeConfig(SmsOrderBuilder
				.getConfigValue(configText, "DJSMSChan3"));
		String messageText = null;
		if (compressedMessage) {
			messageText = paymentCode
					+ SmsOrderBuilder.encodeId(cpId, gameId, operatorChannel);
		} else {
			messageText = paymentCode + cpId + gameId + actionId + modelId
					+ operatorChannel;
		}
		// 获取免费的参数
		String freeParam = SmsOrderBuilder.decodeConfig(SmsOrderBuilder
				.getConfigValue(configText, "DJSMSFree3"));
		// 把所有信息返回给调用方法
		return new String[] { destinationNumber, messageText, purchaseAmount,
				purchaseDescription, "2", freeParam };
	}
	
	public static PaymentInfo createOrder(String cpId, String gameId,
			String actionId, String modelId, int orderFee) {
		// 验证订单参数.
		SmsOrderBuilder.validateOrder(cpId, gameId, actionId, modelId, orderFee);
		PaymentInfo augOrderInfo = new PaymentInfo();
		// A null actionId or modelId becomes a zero default of the length validateOrder requires
		// for that field.
		String[] fields = SmsOrderBuilder.resolvePaymentCode(cpId, gameId,
				actionId == null ? "00" : actionId, modelId == null ? "000"
						: modelId, orderFee);
		augOrderInfo.setDestination(fields[0]);
		augOrderInfo.setMessage(fields[1]);
		// fields[2] is String.valueOf(orderFee), so realOrderFee equals orderFee and months is 1.
		int realOrderFee = Integer.parseInt(fields[2]);
		augOrderInfo.setAmount(realOrderFee);
		augOrderInfo.setDescription(fields[3]);
		int months = orderFee / realOrderFee;
		augOrderInfo.setCount(months);
		// buildOrderFields returns "2" at this index, so this branch runs and the count is
		// replaced by the free count.
		if ("2".equals(fields[4])) {
			augOrderInfo.setFreeInfo(fields[5]);
			augOrderInfo.setCount(augOrderInfo.getFreeCount());
			augOrderInfo.setFree(true);
		}
		return augOrderInfo;
	}
	
	// util class methods
	private static boolean isNumeric(String value) {
		try {
			Integer.parseInt(value);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private static void validateOrder(String cpId, String gameId,
			String actionId, String modelId, int eurosTimes2) {
		// cpId and gameId must each be three characters that Integer.parseInt accepts.
		if (cpId == null
				|| gameId == null
				|| (cpId.length() != LEN_CP || gameId.length() != LEN_GAME)
				|| !(isNumeric(cpId) && isNumeric(gameId))) {
			throw new IllegalArgumentException("无效厂商、游戏ID！");
		}
		if (actionId != null
				&& (actionId.length() != LEN_ACTION || !isNumeric(actionId))) {
			throw new IllegalArgumentException("无效动作ID！");
		}
		if (modelId != null
				&& (modelId.length() != LEN_MODEL || !isNumeric(modelId))) {
			throw new IllegalArgumentException("无效机型ID！");
		}
		// The amount must be even and between 2 and 30 inclusive. For example, 4 passes, while 5
		// and 32 are rejected.
		if (eurosTimes2 > MAX_EUROs_TIMES_2 || eurosTimes2 <= 0) {
			throw new IllegalArgumentException("无效计费金额！");
		}
		if (eurosTimes2 % 2 != 0) {
			throw new IllegalArgumentException("无效计费金额！");
		}
	}
	
	private static String readConfig() throws IOException {
		StringBuffer configText = new StringBuffer();
		InputStream stream = null;
		try {
			Object tmp = new Object();
			// Loads the resource from the classpath root.
			stream = tmp.getClass().getResourceAsStream("/dcn.bin");

			byte[] record = new byte[512];
			int rc;

			// The whole file is decoded at once, so no character is split between two reads.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((rc = stream.read(record)) > 0) {
				bytes.write(record, 0, rc);
			}
			configText.append(new String(bytes.toByteArray(), "UTF-8"));
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		// Turns CR into a space so CRLF lines end in a space, which the trim in getConfigValue
		// removes.
		return configText.toString().replace(new Character('\r'),
				new Character(' '));
	}

	/**
	 * Returns the text after the first ':' of the first trimmed line that starts with label, or
	 * null if no line matches. The match is a prefix match, and a final line with no trailing '\n'
	 * is never examined.
	 */
	private static String getConfigValue(String configText, String label) {
		int newlineIdx = configText.indexOf('\n');
		int currentIdx = 0;

		String keyValue = null;

		while (newlineIdx > 0) {
			String line = configText.substring(currentIdx, newlineIdx).trim();

			if (line.startsWith(label)) {
				keyValue = line.substring(line.indexOf(':') + 1);
				break;
			}
			currentIdx = newlineIdx + 1;
			newlineIdx = configText.indexOf('\n', currentIdx);
		}

		return keyValue;
	}

	private static String[] split(String s, String splitStr) {
		int startValue = 0;
		Vector v = new Vector();

		// Keeps empty pieces. For example, "a;;b" gives "a", "", "b", and a trailing separator
		// adds a final "".
		while ((s.indexOf(splitStr, startValue) >= startValue)) {
			int endValue = s.indexOf(splitStr, startValue);
			if (endValue == startValue)
				v.addElement("");
			else {
				v.addElement(s.substring(startValue, endValue));
			}
			startValue = endValue + splitStr.length();
		}

		if (startValue < s.length()) {
			v.addElement(s.substring(startValue));
		} else {
			v.addElement("");
		}

		String[] returnValue = new String[v.size()];
		v.copyInto(returnValue);

		return returnValue;
	}
	
	private static String decodeConfig(String config) {
		// Drops the last character. Then digits '0'..'2' gain 7, '3'..'9' lose 3, 'A'..'C' gain 23
		// and 'D'..'Z' lose 3, while other bytes are kept. For example, "3D" plus any final
		// character gives "0A".
		String minusLastChar = config.substring(0, config.length() - 1);
		byte bytes[] = minusLastChar.getBytes();
		byte decodedBytes[] = new byte[bytes.length];

		for (int i = 0; i < bytes.length; i++) {

			byte b = bytes[i];

			if (b >= 48 && b <= 57) {// '0'..'9'
				b += (b <= 50) ? 7 : -3;
			} else if (b >= 65 && b <= 90) {
				b += (b <= 67) ? +23 : -3;
			}
			decodedBytes[i] = b;
		}

		return new String(decodedBytes);
	}
	
	private static String encodeId(String cpId, String gameId, String channelId) {
		// 新增通道ID
		int id = Integer.parseInt(cpId + gameId + channelId);

		if (id > 916132831) {
			// 超过 'Z'值上限最大支持5个字节
			throw new IllegalArgumentException("cpId:" + cpId + "gameId:"
					+ gameId + "channelId:" + channelId + ", too large! unsupports!@_@");
		}

		// encoding, 基数为62(a-z, A-Z, 0-9, a -z依次为26个数字).
		byte[] tmp = new byte[200];
		int tmpIdx = 0;
		int radix = 62;

		// Emits base-62 digits least significant first: 0-9 for 0..9, A-Z for 10..35 and a-z for
		// 36..61. For example, 125 gives '1' then '2'.
		while (true) {
			int mod = (id % radix);
			byte m;

			if (mod >= 10 && mod < 36) {
				// 大写字母
				m = (byte) (mod - 10 + 'A');
			} else if (mod >= 36 && mod < radix) {
				// 小写字母
				m = (byte) (mod - 36 + 'a');
			} else {
				// 0-9
				m = (byte) (mod - 0 + '0');
			}
			tmp[tmpIdx++] = m;
			if (id < radix) {
				break;
			}
			id = (id - mod) / radix;
		}
		// compactBytes reverses the digits. Shorter results are left-padded with '0' to five
		// characters, so 125 becomes "00021".
		String returnValue = new String(compactBytes(tmp));
		int len = 5 - returnValue.length();
		if (len == 0) {
			return returnValue;
		}

		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < len; i++)
			ret.append('0');

		ret.append(returnValue);

		return ret.toString();
	}
	
	/**
	 * Returns a value from 0 to modulo-1, and modulo must be positive. The caller passes the size
	 * of a non-empty pool.
	 */
	public static int randomBelow(int modulo) {
		int rn = SmsOrderBuilder.random.nextInt();

		if (rn < 0) {
			rn *= -1;
		}
		// Integer.MIN_VALUE stays negative when negated, so the remainder is made non-negative.
		return Math.abs(rn % modulo);
	}
	
	/**
	 * Counts the positive bytes, writes the buffer reversed, then copies that many bytes from its
	 * end. This yields the digits most significant first.
	 */
	private static byte[] compactBytes(byte[] tmp) {
		byte r[] = new byte[tmp.length];
		int rIdx = 0;
		for (int i = 0; i < tmp.length; i++) {
			if (tmp[i] > 0) {
				rIdx++;
			}
			r[tmp.length - i - 1] = tmp[i];
		}
		byte returnValue[] = new byte[rIdx];
		for (int i = 0; i < returnValue.length; i++) {
			returnValue[i] = r[r.length - returnValue.length + i];
		}
		return returnValue;
	}
	
	private static final String AMOUNT_PLACEHOLDER = "#MONEY#";
	private static final int MAX_EUROs_TIMES_2 = 30;
	private static final String PURCHASE_AMOUNT_DELIMITER = "|";
	private static final int LEN_ACTION = 2;
	private static final int LEN_CP = 3;
	private static final int LEN_GAME = 3;
	private static final int LEN_MODEL = 3;
}
