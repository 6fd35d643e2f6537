/*
 * Declares the account, payment, forum, anti-addiction and analytics calls a market-channel plugin
 * implements, several of them carrying a progress value alongside their arguments.
 */
package com.garrania.plugin;

/**
 * <p/>
 * 游戏市场的插件接口
 */
public interface MarketPlugin {
    void login(String username, int progress);
    void logout(int progress);
    void purchase(String jsonPurchaseArg, int progress);
    void openBBS(String section);
    void antiAddictionQuery(String userId, String token, int progress);
    void realNameRegister(String userId);
    void onLoginSuccessed(String jsonLoginOK);
    void addEvent(String action, String param);
    void addEconomy(String params);
    void addQuest(String params);
	void quickStart(int progress);
	void switchAccount(String username, int progress);
}
