/*
 * Stand-in for a Vuforia dataset: it loads the target names and sizes of a dataset's XML file (every element with a
 * name, e.g. <ImageTarget name="..." size="w h"/>), which needs the dataset's .dat file beside it.
 */
package com.vuforia;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataSet {

    /** The path is one of the app's assets */
    public static final int STORAGE_APPRESOURCE = 1;
    /** The path is absolute */
    public static final int STORAGE_ABSOLUTE = 2;

    final List<Trackable> trackables = new ArrayList<>();
    boolean active;

    DataSet() {
    }

    public synchronized boolean load(String path, int storageType) {
        Context context = Vuforia.getContext();
        if (path == null || !path.endsWith(".xml") || (storageType == STORAGE_APPRESOURCE && context == null)) {
            return false;
        }
        String datPath = path.substring(0, path.length() - 4) + ".dat"; // opened only to see that it is there
        try (InputStream xml = open(context, path, storageType); InputStream dat = open(context, datPath, storageType)) {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (element.hasAttribute("name")) {
                    float[] size = new float[3];
                    String[] values = element.getAttribute("size").trim().split("\\s+");
                    for (int j = 0; j < Math.min(values.length, 3) && !values[j].isEmpty(); j++) {
                        size[j] = Float.parseFloat(values[j]);
                    }
                    trackables.add(new Trackable(element.getAttribute("name"), new Vec3F(size[0], size[1], size[2])));
                }
            }
            return !trackables.isEmpty();
        } catch (Exception e) {
            trackables.clear();
            return false;
        }
    }

    public synchronized boolean isActive() {
        return active;
    }

    private static InputStream open(Context context, String path, int storageType) throws IOException {
        return storageType == STORAGE_APPRESOURCE ? context.getAssets().open(path) : new FileInputStream(path);
    }
}
