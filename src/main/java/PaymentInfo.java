/**
 * One SMS order: built by SmsOrderBuilder.createOrder, kept by RecordStoreHelper.
 */
public class PaymentInfo {
	/**
	 * Plain holder with no logic in its setters. Every String field starts as "" rather than null,
	 * so each getter returns "" until its setter stores something else; the ints and the long
	 * start at 0 and the flags at false.
	 */
	private int version;
	private int channel;
	private String name = "";
	private String code = "";
	private String label = "";
	private int amount;
	private String note = "";
	private String memo = "";
	private boolean paid;
	private int count;
	private long timestamp;
	private String destination = "";
	private String message = "";
	private String description = "";
	/**
	 * Has no getter of its own. It is read back only as a number, through getFreeCount, so it must
	 * hold decimal digits before that call.
	 */
	private String freeInfo = "";
	private boolean free;

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getChannel() {
		return channel;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getMemo() {
		return memo;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public boolean isPaid() {
		return paid;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDestination() {
		return destination;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setFreeInfo(String freeInfo) {
		this.freeInfo = freeInfo;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	/** Number of messages the order takes, from the free info. */
	public int getFreeCount() {
		// parseInt needs setFreeInfo to have stored a decimal integer such as "2". The default
		// empty string, or any other text, throws NumberFormatException out of this getter.
		return Integer.parseInt(freeInfo);
	}
}
