/*
 * Holds the package of entity classes as a configurable setting, defaulting to
 * org.seldania.model.entity.
 */
package org.seldania.framework;

public class SeldaniaFrameworkPluginExtension {

    private String entitiesPackage = "org.seldania.model.entity";

    public String getEntitiesPackage() {
        return entitiesPackage;
    }

    public void setEntitiesPackage(String entitiesPackage) {
        this.entitiesPackage = entitiesPackage;
    }
}
