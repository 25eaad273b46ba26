package com.unity3d.player;

/**
 * Stand-in for the Unity engine's player (not rebuilt): a message to a game object is printed as
 * one line, {@code unity: <object>.<method>(<message>)}, where the start command and the tests
 * read it.
 */
public final class UnityPlayer {
    private UnityPlayer() {
    }

    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("unity: " + object + "." + method + "(" + message + ")");
        System.out.flush();
    }
}
