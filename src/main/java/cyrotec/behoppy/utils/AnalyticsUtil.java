package cyrotec.behoppy.utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cyrotec.behoppy.AnalyticsTrackers;

/**
 * Utilizado para auxiliar o envio de telas e eventos ao Google Analytics.
 */
public class AnalyticsUtil {

    /**
     * Interface para obter o nome da tela e usar de forma uniforme em
     * categorização do Google Analytics através desta classe.
     */
    public interface GaScreen{
        /**
         * Nome da tela e prefixo para gerar o descritivo de clique
         * @return Nome da tela, ou null para não registrar
         */
        String gaScreenName();
    }

    /**
     * Chamar assim que a tela for exibida
     * @param gaScreen Tela que está exibida
     */
    public static void trackScreen(GaScreen gaScreen){
        String screenTag = gaScreen.gaScreenName();
        // A screen returning null from gaScreenName is never sent, so screens can opt out of
        // tracking.
        if(screenTag != null) {
            Tracker t = tracker();
            t.setScreenName(screenTag);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Chamar assim que o botão da tela for clicado
     * @param gaScreen Tela que está exibida
     * @param buttonName Descritivo do botão que foi clicado
     */
    public static void trackClick(GaScreen gaScreen, String buttonName){
        trackClick(gaScreen, buttonName, null);
    }

    /**
     * Chamar assim que o botão da tela for clicado
     * @param gaScreen Tela que está exibida
     * @param buttonName Descritivo do botão que foi clicado
     */
    public static void trackClick(GaScreen gaScreen, String buttonName, String label){
        // gaScreen must not be null; only the screen name may be null, in which case the click is
        // dropped.
        trackClick(gaScreen.gaScreenName(), buttonName, label);
    }

    /**
     * Utilizado para gravação do log do beer Click
     * @param gaScreen Nome da tela atual
     * @param beerName Nome do item clicado
     */
    public static void trackBeerView(AnalyticsUtil.GaScreen gaScreen, String beerName){
        // Unlike clicks, a null screen name is still sent here, as the label.
        AnalyticsUtil.trackEvent("Beer Click", beerName, gaScreen.gaScreenName());
    }

    /**
     * Utilizado para gravação do log de busca com sucesso
     */
    public static void trackSuccessBeerQuery(String query, String beerName){
        AnalyticsUtil.trackEvent("Search Success", query, beerName);
    }

    private static void trackClick(String screenName, String buttonName, String label){
        if(screenName != null){
            //Ex.: Home screen - TabBedidas
            String action = String.format("%s screen - %s", screenName, buttonName);
            trackEvent("Click", action, label);
        }
    }

    private static void trackEvent(String category, String action, String label){
        // The categories passed here are all fixed literals, so this check never skips an event; a
        // null category would throw.
        if(!category.isEmpty()) {
            Tracker t = tracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    /**
     * Each call fetches the shared APP tracker, so screen name set in trackScreen stays on it for
     * later hits.
     */
    private static Tracker tracker(){
        return AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
    }

}
