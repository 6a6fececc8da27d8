/*
 * Opens a ShareSizePopup for a 12,345,678-byte file over a parent screen. It then checks the
 * texts, the button tooltips, the choice each button reports, and that the parent screen comes
 * back.
 */
package com.cyvinor.voxelcam.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShareSizePopupTest {
    @TempDir
    File dir;

    @Test
    void offersSmallerCopyFullFileOrCancel() {
        new Minecraft(dir, 854, 480);
        Screen parent = new Screen(Component.literal("parent")) {};
        List<Boolean> chosen = new ArrayList<>();
        var popup = new ShareSizePopup(parent, 12_345_678, chosen::add);
        Minecraft.getInstance().setScreenAndShow(popup);
        // Half the 854x480 window created above.
        var g = new GuiGraphicsExtractor(427, 240);
        popup.extractRenderState(g, 0, 0, 0);
        // 12,345,678 bytes shows as 12.3 MB, so sizes are in decimal megabytes; binary ones would
        // give 11.8.
        assertEquals(List.of("Share a smaller copy", "Share the full file", "Cancel", "Too big to share",
                "This file is 12.3 MB; Discord takes up to 10 MB."), g.texts());
        var buttons = popup.children();
        assertEquals(List.of("Makes a smaller WebP copy that fits under the limit.", "Shares the file as it is."),
                buttons.subList(0, 2).stream().map(b -> b.getTooltip().message().getString()).toList());
        // Pressing all three reports true, then false, and Cancel reports nothing, so chosen ends
        // with two entries.
        buttons.forEach(b -> b.onPress());
        assertEquals(List.of(true, false), chosen);
        assertSame(parent, Minecraft.getInstance().screen);
    }
}
