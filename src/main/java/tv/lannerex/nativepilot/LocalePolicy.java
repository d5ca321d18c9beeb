package tv.lannerex.nativepilot;

/** Which of the app's languages to show: the one chosen, or for "auto" the device's when the app has it. */
public final class LocalePolicy {
    private LocalePolicy() {}

    public static String resolve(String selected, String deviceLanguage) {
        if (selected != null && selected.matches("pt|en|es")) return selected;
        return deviceLanguage != null && deviceLanguage.matches("pt|en|es") ? deviceLanguage : "en";
    }
}
