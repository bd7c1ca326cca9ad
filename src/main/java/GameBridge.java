/*
 * Answers a BaseScreen's queries for this game. Most methods forward one-to-one to a static
 * GameConfig call, and some return fixed constants, empty strings or null. The item methods read
 * three parallel static tables by a 1-based index. Only those tables are held here; the forwarding
 * methods read GameConfig again on each call.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game-side screen implementation that delegates to {@link GameConfig}.
 */
public class GameBridge extends BaseScreen {
    public Displayable getStartScreen() {
        return GameConfig.getDisplay();
    }

    public String getTitle() {
        return GameConfig.getServicePhone();
    }

    /**
     * The three tables run in parallel, and each getter subtracts one from its index. Entry 1 is
     * element 0, and an index outside 1..15 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] itemCodes = { "01", "02", "03", "04", "05", "06", "07", "08","09","10", "11", "12", "13", "14", "15" };
    /**
     * Amount for each entry, also returned by getPrice: entry 5 gives 4 and every other entry
     * gives 2.
     */
    private static final int[] itemCounts = { 2, 2, 2, 2, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
    private static final String[] itemNames = { "[多倍经验]", "[真元礼包]", "[御剑飞行]", "[连升三级]", "[开启关卡]", "[瞬间秒杀]", "[死亡复活]", "[宝石礼包]", "[等级上限]", "[直升满级]", "[特殊道具4]", "[特殊道具5]", "[特殊道具6]", "[特殊道具7]", "[特殊道具8]" };

    public int getItemCount(int index) {
        return itemCounts[index - 1];
    }

    public String getItemName(int index) {
        // 根据 index 返回对应的道具名称
        return itemNames[index - 1];
    }

    public String getItemCode(int index) {
        // 根据 index 返回对应的代码
        return itemCodes[index - 1];
    }

    public String getChannelCode() {
        return "402";
    }

    public String getVersionName() {
        return GameConfig.getChannelCode();
    }

    public String getOperatorCode() {
        // Codes are kept as strings so leading zeros survive.
        return "086";
    }

    /**
     * Passes the index to lookupProductCode unchanged, without the minus one that the item getters
     * apply.
     */
    public String getProductCode(int index) {
        return lookupProductCode(index);
    }

    public String getGameName() {
        return GameConfig.getSaveKey();
    }

    /**
     * Getter names do not follow the GameConfig calls they forward to, e.g. width comes from
     * getPackFlag and height from getChannelId, so read each body before relying on a value.
     */
    public int getScreenWidth() {
        return GameConfig.getPackFlag();
    }

    public int getScreenHeight() {
        return GameConfig.getChannelId();
    }

    public int getFontSize() {
        return GameConfig.getMaxLevel();
    }

    public String[] splitText(String text, char delim) {
        return GameConfig.splitText(text, delim);
    }

    public String[] splitTextLimit(String text, char delim, int limit) {
        return GameConfig.splitTextIndexed(text, delim, limit);
    }

    /**
     * Top margin returns GameConfig's screen height, and line spacing returns its screen width.
     */
    public int getTopMargin() {
        return GameConfig.getScreenHeight();
    }

    public int getLineSpacing() {
        return GameConfig.getScreenWidth();
    }

    public Graphics getGraphics() {
        return GameConfig.getGraphics();
    }

    /**
     * Returns the Graphics from GameConfig.beginFrame; flushScreen makes the matching endFrame
     * call.
     */
    public Graphics getBackBuffer() {
        return GameConfig.beginFrame();
    }

    public void flushScreen() {
        GameConfig.endFrame();
    }

    public int getFrameRate() {
        return GameConfig.getFrameCounter();
    }

    public boolean isPaused() {
        return GameConfig.isFlagSet();
    }

    public boolean isSoundOn() {
        return GameConfig.isPaused();
    }

    public boolean isFeatureEnabled(int index) {
        return GameConfig.isKeyDown(index);
    }

    public boolean isLoaded() {
        return GameConfig.isDebug();
    }

    public void setFullScreen(boolean enabled) {
        GameConfig.setFullScreen(enabled);
    }

    public int getState() {
        return GameConfig.getDefaultLevel();
    }

    public int getLevel() {
        return GameConfig.getMaxItems();
    }

    public int getScore() {
        return GameConfig.getDefaultSlot();
    }

    public void resetGame() {
        GameConfig.loadPlayerState();
    }

    public void startGame() {
        GameConfig.initGame();
    }

    public int getCoins() {
        return GameConfig.getDefaultCount();
    }

    public int getLives() {
        return GameConfig.getSeed();
    }

    public boolean isGameOver() {
        return GameConfig.isReady();
    }

    public void pauseGame() {
        GameConfig.clearScreen();
    }

    public void onMessage(String sender, String body, int textX, int textY) {
    }

    public int getTimer() {
        return GameConfig.getOriginY();
    }

    public int getHighScore() {
        return GameConfig.getPanelBottom();
    }

    public int getBonus() {
        return GameConfig.getButtonWidth();
    }

    public int getLevelCount() {
        return GameConfig.getPanelHeight();
    }

    /**
     * Fixed at 10 rather than read from GameConfig.
     */
    public int getMaxHealth() {
        return 10;
    }

    public boolean isMusicOn() {
        return GameConfig.isSupported();
    }

    public int getMinSpeed() {
        return GameConfig.getProductId();
    }

    public int getMaxSpeed() {
        return GameConfig.getProductCode();
    }

    public String[] getOptions() {
        return GameConfig.getOptionList();
    }

    public MIDlet getMidlet() {
        return GameConfig.getMidlet();
    }

    /**
     * These text getters return empty strings, and getDefaultOptions returns null.
     */
    public String getHelpText() {
        return "";
    }

    public String getSubtitle() {
        return "";
    }

    public String getCaption() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public String getExtraText() {
        return "";
    }

    public int getDelay(int index) {
        return 1;
    }

    public int getStartIndex() {
        return 0;
    }

    public int getEndIndex() {
        return 0;
    }

    public String[] getDefaultOptions() {
        return null;
    }

    public boolean isLocked(int index) {
        return false;
    }

    /**
     * Makes the same GameConfig.getDisplay call as getStartScreen.
     */
    public Displayable createScreen() {
        return GameConfig.getDisplay();
    }

    public int getPrice(int index) {
        return getItemCount(index);
    }

    /**
     * Forwards to getOffer with the same 1-based index.
     */
    public String getDescription(int index) {
        return getOffer(index);
    }

    public String getTip(int index) {
        // Entry 5 opens the whole story for 4 yuan and has its own notice.
        return GameUtils.getInfoText((byte) (index == 5 ? 6 : 2));
    }

    public String getMessage() {
        return "";
    }

    /**
     * Fixed confirm and back labels, not read from GameConfig.
     */
    public String getButtonText() {
        return "确定";
    }

    public String getCancelText() {
        return "返回";
    }
}
