package de.galvedor.api;

/**
 * Basisklasse jeder Addon-Hauptklasse (oeffentlicher Konstruktor ohne Argumente). Der Core ruft
 * {@link #attach}, dann {@link #onLoad}, {@link #onEnable} und beim Abschalten {@link #onDisable}.
 */
public abstract class AwdAddon {

    private AddonContext context;

    /** Vom Core vor {@link #onLoad} aufgerufen. */
    public final void attach(AddonContext context) {
        this.context = context;
    }

    /** Der Zugang des Addons zum Core. */
    protected final AddonContext context() {
        return context;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
