package com.drabelia.aigreenscreen;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.drabelia.aigreenscreen.device.Device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/** What the job tests share: a gallery folder for the stand-in gallery, and taps on the app's images. */
final class Jobs {
    private Jobs() {
    }

    /**
     * Makes a gallery folder holding one w x h picture: a disc of the subject colour on a plain
     * ground, and points the device's gallery at it.
     */
    static File gallery(String name, Color ground, Color subject, int w, int h) throws Exception {
        File dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "gallery").toFile();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(ground);
        g.fillRect(0, 0, w, h);
        g.setColor(subject);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        File file = new File(dir, name);
        ImageIO.write(img, "png", file);
        System.setProperty("device.gallery", dir.getAbsolutePath());
        return file;
    }

    static MainApp app(Device device) {
        return (MainApp) device.activity().getApplicationListener();
    }

    /**
     * Taps the image of the stage that shows the given common texture, at a fraction of its width
     * and height from its bottom left; false when no visible actor shows it.
     */
    static boolean tap(Device device, Stage stage, String texture, float fx, float fy) throws Exception {
        Vector2 p = device.onGl(() -> {
            Texture t = app(device).getCommonAssetManager().get(texture, Texture.class);
            Actor a = find(stage.getRoot(), t);
            return a == null ? null : stage.stageToScreenCoordinates(
                    a.localToStageCoordinates(new Vector2(a.getWidth() * fx, a.getHeight() * fy)));
        });
        if (p != null) device.tap(p.x, p.y);
        return p != null;
    }

    /** Taps the centre of the image of MainApp's stage that shows the texture. */
    static boolean tap(Device device, String texture) throws Exception {
        return tap(device, app(device).stage, texture, 0.5f, 0.5f);
    }

    private static Actor find(Actor a, Texture t) {
        if (!a.isVisible()) return null;
        Drawable d = a instanceof Image ? ((Image) a).getDrawable()
                : a instanceof Button ? ((Button) a).getStyle().up : null;
        if (d instanceof TextureRegionDrawable && ((TextureRegionDrawable) d).getRegion().getTexture() == t) return a;
        if (a instanceof Group) {
            for (Actor c : ((Group) a).getChildren()) {
                Actor found = find(c, t);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Starts the app, picks the gallery's picture from the menu's photo entry and waits until the
     * editor shows its first effect (mode 4).
     */
    static ImageEditScreen openImageEditor(Device device) throws Exception {
        device.start(null, 540, 960);
        device.frame();
        tap(device, app(device).stage, "textures/mainmenu.png", 0.5f, 5f / 6f);
        if (!device.frameUntil(() -> app(device).getScreen() instanceof ImageEditScreen, 20000)) {
            throw new AssertionError("the editor did not open");
        }
        ImageEditScreen editor = (ImageEditScreen) app(device).getScreen();
        if (!device.frameUntil(() -> editor.mode == 4, 60000)) {
            throw new AssertionError("the editor stopped in mode " + editor.mode);
        }
        return editor;
    }
}
