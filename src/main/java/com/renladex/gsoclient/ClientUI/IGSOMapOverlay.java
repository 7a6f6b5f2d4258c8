/*
 * Operations a map overlay provides for planting and for refreshing its data.
 */
package com.renladex.gsoclient.ClientUI;

public interface IGSOMapOverlay {
    void doPlant();
    void prepareToPlant();
    void startPlantingAnimation();
    void refreshData();
}
