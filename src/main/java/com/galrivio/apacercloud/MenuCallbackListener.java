package com.galrivio.apacercloud;

import com.galrivio.apacercloud.resource.IResource;

/**
 * Receives the action a user picks for one resource. Deletion has its own call; every other menu
 * item goes through menu_action.
 */
public interface MenuCallbackListener
{
    /**
     * Called to delete the given resource.
     * @param resource
     */
    public void menu_delete(IResource resource);
    
    
    /**
     * Called when a menu item is chosen for the given resource.
     * @param resource
     * @param menuId
     * @param ejobType 
     */
    public void menu_action(IResource resource, int menuId, int ejobType);
}
