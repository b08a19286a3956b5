/*
 * Keeps one shared in-memory store of deals keyed by product id and builds filtered, sorted lists
 * from it. iniciarCargaDeDeals empties the store and starts the web-service loads: the flash deals
 * at once, and the permanent, shopping and travel deals three seconds later. addDeals merges
 * incoming deals by detail level, then tells every registered listener what was added or updated.
 * The query methods filter a copy of the stored values, and the flash and nearby queries keep
 * their result as a data-source list.
 */
package com.jalvetix.v4.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jalvetix.v4.exceptions.JalvetixAppException;
import com.jalvetix.v4.listener.DealDataSourceListener;
import com.jalvetix.v4.listener.onChangedCity;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.JalvetixObjectsAsyncTask;
import com.jalvetix.v4.webservice.WebServiceResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DealsList {

    /**
     * Type codes sent as the third load parameter. FLASH_DEALS_TYPE is also the visibility a deal
     * needs to enter the flash list, and ALL_TYPE is used for the shopping and travel loads.
     */
    public static final String PERMANENT_DEALS_TYPE = "PERM";

    public static final String FLASH_DEALS_TYPE = "LOCAL";

    public static final String ALL_TYPE = "ALL";

    private ArrayList<Deal> shoppingDeals;

    private ArrayList<Deal> travelDeals;

    /**
     * Detail levels compared in addDeals: STATUSFULL (-1) outranks any other level, and among the
     * rest the higher number wins. LIST is sent as the level in every load started by
     * iniciarCargaDeDeals.
     */
    public static Integer STATUSFULL = -1;

    public static Integer LIST = 2;

    public static Integer MINIM = 1;

    private static DealsList instance = null;

    /**
     * Stored deals keyed by product id; a deal that has a parent is kept under the parent's
     * product id, so one entry stands for the whole family.
     */
    private Map<String, Deal> deals = new ConcurrentHashMap<String, Deal>();

    public HashMap<String, ArrayList<Deal>> dealsByDirectoryId = new HashMap<String, ArrayList<Deal>>();

    public static Deal dealSelectedFromFlashList = null;

    TimeCalculator tm = new TimeCalculator();

    /**
     * Handles of the tasks started most recently by the load methods; each new load overwrites its
     * field.
     */
    public JalvetixObjectsAsyncTask flash;
    public JalvetixObjectsAsyncTask permament;
    public JalvetixObjectsAsyncTask shopping;
    public JalvetixObjectsAsyncTask travel;
    public JalvetixObjectsAsyncTask cercaDeMi;

    /**
     * cleanDataSources clears these lists in place. Because the flash and nearby queries store and
     * return the same object, that also empties any list a query already handed out.
     */
    private ArrayList<Deal> planesDelDiaDataSource = new ArrayList<Deal>();

    private ArrayList<Deal> directorioDataSource = new ArrayList<Deal>();

    private ArrayList<Deal> cercaDeMiDataSource = new ArrayList<Deal>();

    private DealDataSourceListener mCercaDeMiListener;

    private onChangedCity onChangeCityListener;


    private ArrayList<DealDataSourceListener> dealDataSourceListeners = new ArrayList<>();


    /**
     * Builds the shared instance on the first call with a plain null check and returns it on every
     * later call.
     */
    public static DealsList getInstance() {
        if (instance == null) {
            instance = new DealsList();
        }
        return instance;
    }

    /**
     * Limpia los deals y los dataSources.
     */
    public void cleanDataSources() {
        // Clears the deal map as well, so getDealById yields null for every id until deals are
        // added again; any failure is only logged.
        try {
            this.deals.clear();
            this.planesDelDiaDataSource.clear();
            this.directorioDataSource.clear();
            this.cercaDeMiDataSource.clear();
        } catch (Exception e) {
            LogGrp.e("Error limpiando dataSources");
        }
    }

    /**
     * For each deal the key is its parent's product id when it has a parent, otherwise its own. A
     * new key is inserted; an existing key is replaced only when the incoming deal ranks higher.
     * Inserts and replacements are reported to listeners separately.
     */
    public void addDeals(List<Deal> dealsToAdd) {
        ArrayList<Deal> dealsAdded = new ArrayList<Deal>();
        ArrayList<Deal> dealsUpdated = new ArrayList<Deal>();
        for (Deal deal : dealsToAdd) {
            // Recomputed for every deal, even those skipped below.
            deal.setDealTime(tm.calcTime(new Date(), deal.getEndDate()));
            LogGrp.d("deal añadido -> " + deal.getTitle());
            String productId = deal.getProductId();
            if (deal.getParent() != null) {
                productId = deal.getParent().getProductId();
            }
            if (this.getDeals().containsKey(productId)) {
                Deal existentDeal = this.getDeals().get(productId);
                // Skip when the stored deal is full and the new one is not, or when the new one is
                // not full and the stored level is at least the new one. For example, stored 2 and
                // new 1 is skipped, stored 1 and new 2 replaces, and new -1 always replaces, even
                // a stored -1.
                if ((existentDeal.getNivellDetall().intValue() == DealsList.STATUSFULL && deal.getNivellDetall().intValue() != DealsList.STATUSFULL)
                        || (deal.getNivellDetall().intValue() != DealsList.STATUSFULL
                        && existentDeal.getNivellDetall().intValue() >= deal.getNivellDetall().intValue())) {
                    //El deal existente ya tiene igual o más nivel de detalle: no se reemplaza
                    continue;
                } else {
                    // A replacement inherits the stored deal's parent link and is stored under
                    // that parent's product id.
                    if (existentDeal.getParent() != null) {
                        deal.setParent(existentDeal.getParent());
                        this.getDeals().put(deal.getParent().getProductId(), deal);
                        dealsUpdated.add(deal);
                    } else {
                        this.getDeals().put(deal.getProductId(), deal);
                        dealsUpdated.add(deal);
                    }
                }
            } else {
                //Con un solo hijo se guarda el hijo, con los datos del padre, bajo el id del padre
                if (deal.getChildProducts() != null && deal.getChildProducts().size() == 1) {
                    // The lone child takes over the parent's listing data, including detail level
                    // and visibility, so later merges and the flash filter judge it like the
                    // parent. It keeps its own product id and any field not copied here.
                    Deal child = deal.getChildProducts().get(0);
                    child.setMaxCartSell(deal.getMaxCartSell());
                    child.setInitialDateMin(deal.getInitialDateMin());
                    child.setShipingInfo(deal.getShipingInfo());
                    child.setBillingForm(deal.getBillingForm());
                    child.setGeoLocations(deal.getGeoLocations());
                    child.setTradeName(deal.getTradeName());
                    child.setLocationSummary(deal.getLocationSummary());
                    child.setFeatures(deal.getFeatures());
                    child.setAttributes(deal.getAttributes());
                    child.setUrl(deal.getUrl());
                    child.setInsuranceId(deal.getInsuranceId());
                    child.setTitle(deal.getTitle());
                    child.setServiticket(deal.getServiticket());
                    child.setDesc(deal.getDesc());
                    child.setLocalizable(deal.getLocalizable());
                    child.setIdPool(deal.getIdPool());
                    child.setArrayGeoLocations(deal.getArrayGeoLocations());
                    child.setExtraForm(deal.getExtraForm());
                    child.setSelectedDefinitions(deal.getSelectedDefinitions());
                    child.setOrderSort(deal.getOrderSort());
                    child.setStringStartDate(deal.getStringStartDate());
                    child.setStringEndDate(deal.getStringEndDate());
                    child.setNivellDetall(deal.getNivellDetall());
                    child.setVisibility(deal.getVisibility());
                    // The child points back at the parent and becomes the value under the parent's
                    // id, so a lookup by the parent id returns the child.
                    child.setParent(deal);
                    deal = child;
                    this.getDeals().put(deal.getParent().getProductId(), deal);
                    dealsAdded.add(deal);
                } else {
                    // Deals with no children or with several are stored as received under their
                    // own product id.
                    this.getDeals().put(deal.getProductId(), deal);
                    dealsAdded.add(deal);
                }
            }
        }
        LogGrp.d("Added " + dealsAdded.size() + " deals to dataStore. Updated: " + dealsUpdated.size());
        // Each listener gets the original batch plus the added and updated lists; for a
        // single-child deal the added list holds the child. An exception in one listener is logged
        // and the rest are still called.
        for (DealDataSourceListener listener : dealDataSourceListeners) {
            try {
                listener.dealsUpdated(dealsToAdd, dealsAdded, dealsUpdated);
            } catch (Exception e) {
                LogGrp.e("error añadiendo deals");
            }
        }
    }

    public void addDealDataSourceListener(DealDataSourceListener newListener) {
        this.dealDataSourceListeners.add(newListener);
    }

    public Map<String, Deal> getDeals() {
        return deals;
    }

    public void setDeals(HashMap<String, Deal> deals) {
        this.deals = deals;
    }

    /**
     * Keeps deals whose store id matches ignoring case, whose visibility is FLASH_DEALS_TYPE, that
     * pass the detail-level check and whose original store id is neither of two fixed ids. The
     * list is sorted with the DEFAULT comparator and kept as planesDelDiaDataSource.
     */
    public ArrayList<Deal> getFlashDealsFromStore(String stringSelectedStore,
                                                  Context ctx) {
        ArrayList<Deal> flashList = new ArrayList<Deal>();
        // Works on a copy of the values taken here, so deals added afterwards are not seen.
        ArrayList<Deal> dealsToFilter = new ArrayList<Deal>(this.getDeals()
                .values());
        for (Deal deal : dealsToFilter) {
            if (deal.getStore_id(ctx).equalsIgnoreCase(stringSelectedStore)) {
                if (deal.getVisibility().equalsIgnoreCase(
                        DealsList.FLASH_DEALS_TYPE)
                        && deal.getNivellDetall() != DealsList.MINIM
                        && !deal.getOriginalStoreId(ctx).equalsIgnoreCase(
                        "155")
                        && !deal.getOriginalStoreId(ctx).equalsIgnoreCase("131")) {
                    flashList.add(deal);
                }
            }
        }
        Collections
                .sort(flashList,
                        new JalvetixComparator().getComparator(
                                JalvetixComparator.JalvetixSortType.DEFAULT,
                                ctx));

        for (int i = 0; i < flashList.size(); i++) {
        }
        this.setPlanesDelDiaDataSource(flashList);
        return flashList;
    }

    /**
     * Without a comparator the list keeps the map's iteration order, and without category filters
     * no extra filtering is applied.
     */
    public ArrayList<Deal> getDealsDirectory(String stringSelectedStore,
                                             String catId, Context ctx) {
        return getDealsDirectory(stringSelectedStore, catId, null, ctx);
    }

    public ArrayList<Deal> getDealsDirectory(String stringSelectedStore,
                                             String catId, Comparator<Deal> dealsComparator, Context ctx) {
        return getDealsDirectory(stringSelectedStore, catId, dealsComparator,
                null, ctx);
    }

    /**
     * Collects deals from the given store, or shopping or travel deals, whose main category is
     * catId or whose attribute categories contain it, then optionally narrows and sorts them. The
     * result is not kept as directorioDataSource.
     */
    public ArrayList<Deal> getDealsDirectory(String stringSelectedStore,
                                             String catId, Comparator<Deal> dealsComparator,
                                             ArrayList<String> categoriasFiltros, Context ctx) {
        ArrayList<Deal> directoryList = new ArrayList<Deal>();
        ArrayList<Deal> dealsToFilter = new ArrayList<Deal>(this.getDeals()
                .values());
        for (Deal deal : dealsToFilter) {
            // Ofertas de la tienda, de shopping o de travel que estén en esa
            // categoría
            if ((deal.getStore_id(ctx).equalsIgnoreCase(stringSelectedStore) || deal
                    .isShopping(ctx) || deal.isTravel(ctx))
                    && (deal.getMainCategory().equals(catId) || deal
                    .getAttributesCategory().contains(catId))) {
                // Si no tiene ningún filtro, entra
                if (categoriasFiltros != null && categoriasFiltros.size() > 0) {
                    // A deal passes when its attribute categories contain at least one filter id:
                    // with filters [a, b], a deal carrying b is kept and one carrying neither is
                    // skipped.
                    boolean cumpleCategorias = false;
                    for (String idFiltro : categoriasFiltros) {
                        if (!cumpleCategorias
                                && deal.getAttributesCategory().contains(
                                idFiltro)) {
                            cumpleCategorias = true;
                        }
                    }

                    if (cumpleCategorias == false) {
                        // Continuamos porque no tiene las categorías filtradas
                        continue;
                    }
                }

                directoryList.add(deal);
            }
        }
        if (dealsComparator != null) {
            Collections.sort(directoryList, dealsComparator);
        }

        // Logs each deal's ordering fields, in final order, under the ORDEN tag.
        for (int i = 0; i < directoryList.size(); i++) {
            Log.d("ORDEN",
                    "DEAL is topdeal-> " + directoryList.get(i).isTopDeal()
                            + " initialdate-> "
                            + directoryList.get(i).getInitialDate()
                            + " ordersort ->"
                            + directoryList.get(i).getOrderSort() + " duration-> "
							+ directoryList.get(i).getDuration()+ " shorttitle-> "
							+ directoryList.get(i).getTitle()+ " visibility -> "
							+ directoryList.get(i).getVisibility());
        }
        return directoryList;
    }

    /**
     * Looks up by stored key, so a single-child deal is found by its parent's id and the child is
     * returned.
     */
    public Deal getDealById(String productId) {
        return this.getDeals().get(productId);
    }

    public ArrayList<Deal> getDealsCercaDeMi(Context ctx) {
        return this.getDealsCercaDeMi(null, ctx);
    }

    /**
     * Collects localizable deals that are not from the country's shopping store, limited to the
     * given main categories when the filter is non-empty. The list is sorted by ascending distance
     * and kept as cercaDeMiDataSource.
     */
    public ArrayList<Deal> getDealsCercaDeMi(ArrayList<String> categoryFilter, Context context) {
        ArrayList<Deal> cercaDeMiList = new ArrayList<Deal>();
        ArrayList<Deal> dealsToFilter = new ArrayList<Deal>(this.getDeals().values());
        for (Deal deal : dealsToFilter) {
            String idStoreShopping = "";
            // Spain selects the Spanish shopping store id and every other country the Italian one;
            // the choice is repeated for each deal.
            if (JalvetixConfig.getInstance().getCountry(context).equals(JalvetixConfig.JalvetixCountry.SPAIN)) {
                idStoreShopping = JalvetixConfig.STORE_SHOPPING_ES;
            } else {
                idStoreShopping = JalvetixConfig.STORE_SHOPPING_IT;
            }
            // For example, with filter [x] a localizable deal of main category x from any store
            // but the shopping one is kept, and a null or empty filter lets every category
            // through.
            if ((categoryFilter == null || categoryFilter.size() <= 0 || categoryFilter.contains(deal.getMainCategory()))
                    && !deal.getStore_id(context).equals(idStoreShopping)
                    && deal.isLocalizable()) {
                cercaDeMiList.add(deal);
            }
        }
        Collections.sort(
                cercaDeMiList,
                new JalvetixComparator().getComparator(
                        JalvetixComparator.JalvetixSortType.DISTANCIA_ASC, context));
        this.setCercaDeMiDataSource(cercaDeMiList);
        return cercaDeMiList;
    }

    public HashMap<String, ArrayList<Deal>> getDealsByDirectoryId() {
        return dealsByDirectoryId;
    }

    public DealDataSourceListener getCercaDeMiListener() {
        return mCercaDeMiListener;
    }

    public void setCercaDeMiListener(DealDataSourceListener cercaDeMiListener) {
        this.mCercaDeMiListener = cercaDeMiListener;
    }

    public ArrayList<Deal> getPlanesDelDiaDataSource() {
        return planesDelDiaDataSource;
    }

    public void setPlanesDelDiaDataSource(ArrayList<Deal> planesDelDiaDataSource) {
        this.planesDelDiaDataSource = planesDelDiaDataSource;
    }

    public ArrayList<Deal> getDirectorioDataSource() {
        return directorioDataSource;
    }

    public void setDirectorioDataSource(ArrayList<Deal> directorioDataSource) {
        this.directorioDataSource = directorioDataSource;
    }

    public ArrayList<Deal> getCercaDeMiDataSource() {
        return cercaDeMiDataSource;
    }

    public void setCercaDeMiDataSource(ArrayList<Deal> cercaDeMiDataSource) {
        this.cercaDeMiDataSource = cercaDeMiDataSource;
    }


    /**
     * Empties the store and data sources, then starts the flash load for the current store at once
     * and the other three loads after 3000 ms. The listener's success callback only logs.
     */
    public void iniciarCargaDeDeals(final Context ctx) {
        getInstance().cleanDataSources();
        // One listener serves all four tasks, so any of them can trigger the error handling below.
        WebServiceResponseListener responseListener = new WebServiceResponseListener() {

            @Override
            public void getResponseObjects(ArrayList<?> res) {
                LogGrp.e("Carrega de deals completada");
            }

            @Override
            public void errorReceived(JalvetixAppException exception) {

                int errorCode = exception.getExceptionType();

                // Location timeouts and network errors are only logged. API errors show the
                // exception message, and any other code shows the bare number.
                switch (errorCode) {
                    case JalvetixAppException.LOCATION_TIMEOUT:
                    case JalvetixAppException.NETWORK_ERROR:
                        LogGrp.e("Error received: " + exception.getMessage());
                        break;

                    case JalvetixAppException.API_ERROR:
                        JalvetixConfig.getInstance().showError(ctx, exception.getMessage());
                        break;

                    default:
                        JalvetixConfig.getInstance().showError(ctx, Integer.toString(errorCode));
                        break;
                }


            }

            @Override
            public void taskCancelled() {

            }

        };

        // Flash load parameters: current store id, the LIST level as the string "2", and the LOCAL
        // type.
        flash = new JalvetixObjectsAsyncTask(
                responseListener, JalvetixObjectsAsyncTask.DEALS, ctx);
        flash.execute(new String[]{
                JalvetixConfig.getInstance().getCurrentStore(ctx).getStoreId(), DealsList.LIST.toString(),
                DealsList.FLASH_DEALS_TYPE});

        // El resto de cargas se lanzan con retraso
        Handler handler = new Handler();
        // The no-argument Handler posts to the calling thread's Looper, so the delayed loads run
        // on that thread and this method needs a thread with a Looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The current store is read again here, three seconds after the flash load, so a
                // store change in between makes the two loads target different stores.
                permament = new JalvetixObjectsAsyncTask(
                        responseListener, JalvetixObjectsAsyncTask.DEALS, ctx);
                permament.execute(new String[]{JalvetixConfig.getInstance()
                        .getCurrentStore(ctx).getStoreId(), DealsList.LIST.toString(),
                        DealsList.PERMANENT_DEALS_TYPE});

                shopping = new JalvetixObjectsAsyncTask(
                        responseListener, JalvetixObjectsAsyncTask.DEALS, ctx);
                // Shopping and travel use fixed per-country store ids, Spanish for Spain and
                // Italian otherwise, with ALL_TYPE.
                shopping.execute(new String[]{JalvetixConfig.getInstance().getCountry(ctx) == JalvetixConfig.JalvetixCountry.SPAIN ? JalvetixConfig.STORE_SHOPPING_ES : JalvetixConfig.STORE_SHOPPING_IT,
                        DealsList.LIST.toString(), DealsList.ALL_TYPE});

                travel = new JalvetixObjectsAsyncTask(responseListener,
                        JalvetixObjectsAsyncTask.DEALS, ctx);
                travel.execute(new String[]{JalvetixConfig.getInstance().getCountry(ctx) == JalvetixConfig.JalvetixCountry.SPAIN ? JalvetixConfig.STORE_TRAVEL_ES : JalvetixConfig.STORE_TRAVEL_IT,
                        DealsList.LIST.toString(), DealsList.ALL_TYPE});
                // mustRewriteDeals runs once right after the flash load starts and again here
                // after the delayed loads start.
                JalvetixConfig.getInstance().mustRewriteDeals(ctx);
            }
        }, 3000);
        JalvetixConfig.getInstance().mustRewriteDeals(ctx);
    }

    /**
     * The comma-separated store ids are passed as the task's only parameter.
     */
    public void getDealsFromStoreCercaDeMi(final Context ctx, String storeIds) {
        // Unlike iniciarCargaDeDeals, this leaves the stored deals and data sources as they are
        // before starting the load.
        WebServiceResponseListener responseListener = new WebServiceResponseListener() {

            @Override
            public void getResponseObjects(ArrayList<?> res) {
                LogGrp.e("Carrega de deals completada");
            }

            @Override
            public void errorReceived(JalvetixAppException exception) {
                int errorCode = exception.getExceptionType();
                // Errors here never reach the user: location timeouts and network errors are
                // logged and the rest are ignored.
                switch (errorCode) {
                    case JalvetixAppException.LOCATION_TIMEOUT:
                    case JalvetixAppException.NETWORK_ERROR:
                        LogGrp.e("Error received: " + exception.getMessage());
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void taskCancelled() {

            }

        };

        // Uses the CERCADEMI task type and replaces any earlier handle in cercaDeMi.
        cercaDeMi = new JalvetixObjectsAsyncTask(responseListener,
                JalvetixObjectsAsyncTask.CERCADEMI, ctx);

        cercaDeMi.execute(new String[]{storeIds});

    }

}
