/*
 * Drives an in-app purchase flow for a menu of items. tryPurchase checks the item's purchase
 * limit, then shows a PaymentScreen built from the abstract text and price getters and registers
 * this object as its owner. The result arrives through onPayResult, which on success increments
 * and persists the item's purchase count. Payment state and the pending item are static, so every
 * subclass instance shares one flow, and isPaid and isFailed report the last outcome.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public abstract class BaseScreen extends ItemMenu implements PayListener {
	// 支付状态
    private static final int PENDING = 0;
    private static final int SUCCESS = 1;
    private static final int FAIL = 2;
    
    /**
     * Static and shared by all instances; openPaymentPage resets it to PENDING each time a page
     * opens.
     */
    private static int state = PENDING;
    private static int pendingItem;
    
    /** 尝试购买指定项目 */
    public boolean tryPurchase(int itemIndex) {
		// Always returns false, because the payment finishes later; callers read the outcome
		// through isPaid or isFailed.
		startPurchase(itemIndex);
		return false;
    }
    
    /** 
     * 检查是否已支付成功
     * @return true 已支付成功, false 未支付或支付失败
     */
    public boolean isPaid() {
        return state == SUCCESS;
    }
    
    /** 
     * 检查是否支付失败（不包括待支付状态）
     * @return true 支付失败, false 其他状态
     */
    public boolean isFailed() {
        return state == FAIL;
    }
    
    /** 设置支付状态 */
	private void setState(int newState) {
		state = newState;
	}
	
    /** 打开支付页面 */
	private void openPaymentPage(int itemIndex) {
		pendingItem = itemIndex;
		orderEntry = itemIndex;
		setState(PENDING);
	    Displayable nextScreen = createScreen();
	    PaymentScreen screen = new PaymentScreen(getMidlet(), nextScreen, getTitle(), getMessage(), getItemName(itemIndex), getButtonText(), getPrice(itemIndex), getDescription(itemIndex), getTip(itemIndex), getCancelText());
	    Display.getDisplay(getMidlet()).setCurrent(screen);
	    screen.setOwner(this);
	}
	
	/** 
	 * 验证是否允许支付
	 * @return 0=允许支付, 1=已有待处理支付, 2=已达购买上限
	 */
	private int checkPayable(int itemIndex) {
		// A limit of 0 means unlimited. Otherwise, for example, a limit of 3 with 3 already bought
		// returns 2.
		if (limits[itemIndex] != 0 && counts[itemIndex] >= limits[itemIndex]) {
			return 2;
		}
		if (countPending() != 0) {
			return 1;
		}
		return 0;
	}
	
	/** 开始支付流程 */
	private void startPurchase(int itemIndex) {
		int check = checkPayable(itemIndex);
		if (check == 2) {
			// At the purchase limit no page opens, and state becomes 1, which is the SUCCESS
			// value.
			setState(1);
			return;
		}
		
		openPaymentPage(itemIndex);
	}
	
	/** 支付结果回调 */
	public void onPayResult(boolean success) {
    	if (success) {
			System.out.println("支付成功啦");
			// Runs before clearPendingItem, because after that call pendingItem is -1 and could no
			// longer index counts.
			recordPurchase(pendingItem);
			clearPendingItem();
			setState(SUCCESS);
    	} else {
			System.out.println("没有支付");
			setState(FAIL);
    	}
    }
	
	/** 记录购买成功 */
	private void recordPurchase(int itemIndex) {
		counts[itemIndex]++;
		persistCounts();
	}
	
	/** 清除待处理的购买项 */
	private void clearPendingItem() {
		pendingItem = -1;
	}
    
    // UI抽象方法
    public abstract String getTitle();
    public abstract String getMessage();
    public abstract String getItemName(int index);
    public abstract int getPrice(int index) ;
    public abstract String getButtonText();
    public abstract String getDescription(int index);
    public abstract String getTip(int index);
    public abstract String getCancelText();
    public abstract Displayable createScreen();
}
