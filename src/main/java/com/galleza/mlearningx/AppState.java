package com.galleza.mlearningx;

/**
 * 램 영역에서 실행한 App 의 런타임 실행 정보를 가진다.
 */
public class AppState {
    /**
     * Starts offline. The value lives only in memory, so it is false again after every process
     * start.
     */
    private boolean onlineMode = false;
    public AppState() { }

    public boolean isOnlineMode() {
        return onlineMode;
    }

    public void setOnlineMode(boolean mode) {
        this.onlineMode = mode;
    }
}
