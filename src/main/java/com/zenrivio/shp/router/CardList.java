/*
 * Fetches the cards of one router through ApiRequest and keeps them in a list. load checks
 * initialization and starts the fetch, parseResponse rebuilds the list from the "cards" array, and
 * getCards exposes it. Cards of the parental control, assignments and webtime types are kept only
 * while that router's subscription includes parental control.
 */
package com.zenrivio.shp.router;

import java.util.ArrayList;

import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardList extends ApiRequest {

    /**
     * Each CardList instance holds its own list. getCards
     * hands out that live list.
     */
    private ArrayList<Card> cards = new ArrayList<Card>();

    @Deprecated
    public CardList() {
        profileId = RouterManager.getInstance().activeRouter.routerId;
    }
    CardList(RouterConfig context)
    {
        profileId = context.routerId;
    }
    public ArrayList<Card> getCards() {
        return cards;
    }

    @Override
    protected void parseResponse(JSONObject response) {
        // Clearing first makes each response replace the previous cards rather than append to
        // them. A response without a "cards" array fails at length(), lands in the catch, and
        // leaves the list empty.
        cards.clear();
        try {
            JSONArray cardsList = response.optJSONArray("cards");
            int length = cardsList.length();
            for (int i = 0; i < length; i++) {
                JSONObject cardsJson = cardsList.optJSONObject(i);
                if (cardsJson != null) {
                    Card card = new Card(profileId);
                    card.parse(cardsJson);
                    // parental control cards are only listed with a parental control subscription
                    if (card.getType() == Card.CardType.PARENTAL_CONTROL
                            || card.getType() == Card.CardType.ASSIGNMENTS || card.getType() == Card.CardType.WEBTIME) {

                        // getRouterById falls back to the active router when profileId is unknown,
                        // so the subscription checked is then the active router's.
                        if (RouterManager.getInstance().getRouterById(profileId).getSubscription().isParentalControlSubscribed())
                            cards.add(card);
                    } else {
                        cards.add(card);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logErrorException(e);
        }
    }

    @Override
    protected JSONObject buildBody() {
        return new JSONObject();
    }

    @Override
    protected String getUrl() {
        return ShpUrls.getCardsUrl();
    }

    public void load(ResultListener listener) {
        if (!ensureInitialized(listener))
            return;
            super.fetch(listener);
    }
}
