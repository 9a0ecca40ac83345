import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/// The shop (menu 56, opened from the course map's slot after the courses): an upgrade is bought
/// with the career's money through the confirmation (menu 7, mode 5), or refused for want of money.
public class ShopTest {
    static void toShop() throws Exception {
        Host.watchErrors();
        CareerPath.fromStart();
        CareerPath.newCareer();
        while (GameState.menuSelection != GameState.shopSlot) {
            Host.press(CareerPath.RIGHT);
        }
        CareerPath.open(CareerPath.SELECT, 56);
    }

    @Test
    public void aPurchaseLowersTheMoneyAndRaisesTheUpgrade() throws Exception {
        toShop();
        int money = GameState.money;
        int price = GameView.getCost(0);
        CareerPath.open(CareerPath.SELECT, 7);
        assertEquals(5, GameState.confirmMode);
        Host.press(CareerPath.UP);
        CareerPath.open(CareerPath.SELECT, 56);
        assertEquals(money - price, GameState.money);
        assertEquals(1, GameUtil.bits0(GameState.playerStats));
        assertTrue(Host.errors.isEmpty());
    }

    @Test
    public void aPurchaseIsRefusedForWantOfMoney() throws Exception {
        toShop();
        GameState.money = GameView.getCost(0) - 1;
        short stats = GameState.playerStats;
        Host.press(CareerPath.SELECT);
        Thread.sleep(300);
        assertEquals(56, GameState.menuId);
        assertEquals(GameView.getCost(0) - 1, GameState.money);
        assertEquals(stats, GameState.playerStats);
        assertTrue(Host.errors.isEmpty());
    }
}
