package com.renrevia.workbench.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

import com.renrevia.util.Setting;

/**
 * The map setting editor of the configuration panels, headless.
 */
public class ConfigMapEditorPanelTest
{
    /**
     * A setting with only a default (no stored value) takes a concept typed into the concept
     * field; the saved setting then holds the default's concepts and the new one, and the default
     * is left as it was.
     */
    @Test
    public void conceptIsAddedToSettingWithoutStoredValue() {
        System.setProperty("java.awt.headless", "true");
        Map defaultMap = new HashMap();
        defaultMap.put("scanner", new ArrayList());
        Setting option = new Setting("conceptMap", "Concept Map", "", false, HashMap.class,
            defaultMap, null);
        final int[] saves = new int[1];
        ConfigMapEditorPanel panel = new ConfigMapEditorPanel(new IConfigPanel() {
            public JTabbedPane getComponentTabPane() { return null; }
            public void saveConfig() { saves[0]++; }
            public void removeConfigBundle(ConfigBundlePanel pBundle) { }
            public void refresh() { }
        }, option);

        // the first text field of the panel is the concept field
        JTextField conceptField = null;
        Component[] components = panel.getComponents();
        for (int i = 0; conceptField == null && i < components.length; i++) {
            if (components[i] instanceof JTextField)
                conceptField = (JTextField)components[i];
        }
        conceptField.setText("printer");
        conceptField.postActionEvent();

        assertEquals(1, saves[0]);
        Map value = (Map)option.getValue();
        assertEquals(2, value.size());
        assertEquals(new ArrayList(), value.get("printer"));
        assertEquals(1, defaultMap.size());
    }
}
