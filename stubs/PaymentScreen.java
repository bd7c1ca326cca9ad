import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the SMS billing screen (a paid billing service). It shows the offer and builds the
 * order from /dcn.bin, keeps the order with RecordStoreHelper and SENDS NOTHING: confirm and cancel
 * both answer onPayResult(false). The waiting caller shows the game again (GameCanvas.restoreCanvas);
 * a second setCurrent of the canvas here would hide it once more and bring up the pause screen.
 */
public class PaymentScreen extends Form implements CommandListener {
	private String itemName;
	private int price;
	private Command okCommand;
	private Command cancelCommand;
	private PayListener owner;
	private ItemMenu menu;
	private PaymentInfo order;

	public PaymentScreen(MIDlet midlet, Displayable next, String title, String message, String itemName, String okText, int price, String description, String tip, String cancelText) {
		super(itemName);
		this.itemName = itemName;
		this.price = price;
		append(itemName + " " + price + "元\n");
		append(description + "\n");
		append(tip + "\n");
		if (message != null && message.length() > 0) {
			append(message + "\n");
		}
		append("客服电话:" + title + "\n");
		append("(计费替身：不发送短信，不会扣费)\n");
		okCommand = new Command(okText, Command.OK, 1);
		cancelCommand = new Command(cancelText, Command.BACK, 1);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	/** Sets the listener and builds the order of the menu's current entry. */
	public void setOwner(PayListener owner) {
		menu = (ItemMenu) owner;
		order = SmsOrderBuilder.createOrder(menu.getOperatorCode(), menu.getChannelCode(), menu.getItemCode(menu.orderEntry), menu.getVersionName(), price);
		append("订单: " + order.getMessage() + " -> " + order.getDestination() + "\n");
		append(order.getDescription() + "\n");
		// The commands answer from here on, once the order is there.
		this.owner = owner;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (owner == null) {
			return;
		}
		PayListener listener = owner;
		owner = null;
		if (command == okCommand) {
			order.setName(itemName);
			order.setCode(order.getMessage());
			order.setLabel(order.getDestination());
			order.setNote(order.getDescription());
			order.setTimestamp(System.currentTimeMillis());
			RecordStoreHelper.saveRecord(order, menu.getOperatorCode(), menu.getChannelCode(), menu.getItemCode(menu.orderEntry), menu.getVersionName(), 1);
		}
		listener.onPayResult(false);
	}
}
