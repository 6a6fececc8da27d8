// Stand-in for the game's options: only the hide-GUI switch (F1).
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
