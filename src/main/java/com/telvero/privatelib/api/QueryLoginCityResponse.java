/*
 * Holds one server reply to login or city query as a Gson-bound object: user data inherited from
 * UserInfo, per-provider payment credentials, city option flags, on-street and off-street zone
 * trees with their GIS geometry, tariffs, warnings and card-payment entries. Most nested types are
 * plain field holders. The logic sits in a few lookups. A GPS Location is resolved to a tariff
 * zone by testing zoneGIS polygons and then matching the GIS id against zoneTar.
 * getSelectableZones walks down single-child zone chains. The card-data helpers split
 * creditCardsData into main-menu and card-menu lists. The two getCityOptsDefaults methods supply
 * fallback CityOpt values when the server sends none or sends zeros.
 */
package com.telvero.privatelib.api;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.util.GeomUtils;
import com.telvero.utilslib.Enums;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Respuesta de Login y QueryCity
 */
public class QueryLoginCityResponse extends UserInfo {


	// default accuracy and age values for parking by current location
	public static int PARK_ACCURACY_RED = 100;
	/**
	 * These are non-final statics, so code that assigns them changes the fallbacks used by both
	 * getCityOptsDefaults overloads for every later call.
	 */
	public static int PARK_ACCURACY_ORANGE = 25;
	public static int PARK_ACURRACY_GREEN = 10;
	public static int PARK_ANTIGUITY = 20000;

	/**
	 * Raw result code from JSON key "r". Nothing in this class reads it; its meaning rests with
	 * the callers.
	 */
	@SerializedName("r")
	public int result;

	/**
	 * Each payment provider below arrives as a guid, a hash seed key and a token URL. Each is
	 * bound by its exact JSON key, including case. A key the server omits or spells differently
	 * leaves the field null.
	 */
	@SerializedName("Paypal_guid") public String paypal_guid;
	@SerializedName("Paypal_hash_seed_key") public String paypal_hash_seed_key;
	@SerializedName("Paypal_Client_id") public String paypal_id;
	@SerializedName("Paypal_Environment") public String paypal_environment;
	@SerializedName("Paypal_url") public String paypal_token_url;
	@SerializedName("Paygate_guid") public String Paygate_guid;
	@SerializedName("Paygate_hash_seed_key") public String Paygate_hash_seed_key;
	@SerializedName("Paygate_token_url") public String Paygate_token_url;

	@SerializedName("stripe_guid") public String stripe_guid;
	@SerializedName("stripe_hash_seed_key") public String stripe_hash_seed_key;
	@SerializedName("stripe_token_url") public String stripe_token_url;

	@SerializedName("mercadopago_guid") public String mercadopago_guid;
	@SerializedName("mercadopago_hash_seed_key") public String mercadopago_hash_seed_key;
	@SerializedName("mercadopago_token_url") public String mercadopago_token_url;

	@SerializedName("moneris_guid") public String moneris_guid;
	@SerializedName("moneris_hash_seed_key") public String moneris_hash_seed_key;
	@SerializedName("moneris_token_url") public String moneris_token_url;

	@SerializedName("transbank_guid") public String transbank_guid;
	@SerializedName("transbank_hash_seed_key") public String transbank_hash_seed_key;
	@SerializedName("transbank_token_url") public String transbank_token_url;

	@SerializedName("iecisa_guid") public String iecisa_guid;
	@SerializedName("iecisa_hash_seed_key") public String iecisa_hash_seed_key;
	@SerializedName("iecisa_token_url") public String iecisa_token_url;

	@SerializedName("payu_guid") public String payu_guid;
	@SerializedName("payu_hash_seed_key") public String payu_hash_seed_key;
	@SerializedName("payu_token_url") public String payu_token_url;

	@SerializedName("allsecure_guid") public String allsecure_guid;
	@SerializedName("allsecure_hash_seed_key") public String allsecure_hash_seed_key;
	@SerializedName("allsecure_token_url") public String allsecure_token_url;

	@SerializedName("bsredsys_guid") public String bsredsys_guid;
	@SerializedName("bsredsys_hash_seed_key") public String bsredsys_hash_seed_key;
	@SerializedName("bsredsys_token_url") public String bsredsys_token_url;

	@SerializedName("paysafe_guid") public String paysafe_guid;
	@SerializedName("paysafe_hash_seed_key") public String paysafe_hash_seed_key;
	@SerializedName("paysafe_token_url") public String paysafe_token_url;

	@SerializedName("creditcall_guid") public String creditcall_guid;
	@SerializedName("creditcall_hash_seed_key") public String creditcall_hash_seed_key;
	@SerializedName("creditcall_token_url") public String creditcall_token_url;


	/**
	 * Source of on-street zones for getZoneOrSubzoneById, getZones and getSelectableZones. Each of
	 * them returns null or an empty list while this is absent.
	 */
	@SerializedName("ZoneTar") public ZoneTar zoneTar;
	@SerializedName("ZoneTarOffstreet") public ZoneTarOffstreet zoneTarOffstreet;
	@SerializedName("InfoTAR") public QueryParkingTariffsResponse.Tariffs infoTar;
	/**
	 * Stored as sent. Nothing in this class compares these version numbers.
	 */
	@SerializedName("InsVersion") public long installationsVersion;
	@SerializedName("InsGeomVersion") public long installationsGeometryVersion;
	/**
	 * Geometry for on-street zones. getZoneByLocation matches it to zoneTar by id, so a GIS zone
	 * whose id has no tariff zone is never returned.
	 */
	@SerializedName("ZoneGIS") public ZoneGis zoneGIS;
	@SerializedName("ZoneOffstreetGIS") public ZoneGis zoneOffstreetGIS;
	/**
	 * One version number per synced lookup table (make, model, colour and so on), kept here only
	 * for callers to compare.
	 */
	@SerializedName("SyncTablesVersions") public SyncTablesVersions syncTablesVersions;
	/**
	 * May be null when the server omits CityOpt. skipParkingZoneSelectionConfirmation checks for
	 * that, and getCityOptsDefaults can supply a replacement.
	 */
	@SerializedName("CityOpt") public CityOpt cityOpt;
	@SerializedName("cities") public Cities cities;
	@SerializedName("user_warnings") public UserWarnings userWarnings;

	/**
	 * Card payment entries that feed getUserCreditCardData and getDefaultCreditCardProvider.
	 */
	@SerializedName("ccpaymentsdata") public CCPaymentsData creditCardsData;


	/**
	 * Has no SerializedName, so Gson binds these two fields by their own names, "urlmarketmsg" and
	 * "urlmarket".
	 */
	public UrlMarketMsg urlmarketmsg;
	public String urlmarket;

	@SerializedName("citypolygons") public CityPolygons cityPolygons;


	/**
	 * Static nested class, so both getCityOptsDefaults overloads can build one without an outer
	 * instance. Most flags are ints that read 0 when the key is missing. The static
	 * getCityOptsDefaults treats that 0 as unset for the four current-location fields only.
	 */
	public static class CityOpt{
		/**
		 * A whole menu configuration carried as a JSON string inside the JSON reply. It is not
		 * parsed here.
		 */
		@SerializedName("ConfigMenu") public String mainMenuAsJson;

		@SerializedName("parken") public int parken;
		@SerializedName("leaven") public int leaven;
		@SerializedName("ticken") public int ticken;
		@SerializedName("rechen") public int rechen;
		@SerializedName("moren") public int moren;
		@SerializedName("curopen") public int curopen;
		@SerializedName("hisopen") public int hisopen;
		@SerializedName("ocupen") public int ocupen;
		@SerializedName("backen") public int backen;
		@SerializedName("override_gps_position") public int overrideGPSPosition;
		@SerializedName("override_gps_position_precision_min_meter") public int overrideGPSPositionPrecisionMinMeter;
		@SerializedName("GPSParktimeout") public int GPSParktimeout;
		@SerializedName("zone_searcher_min_zones") public int zone_searcher_min_zones;

		/**
		 * Declared Integer, unlike the int flags, so a missing key stays null instead of reading
		 * as 0.
		 */
		@SerializedName("wstimeout") public Integer apiCallSpecialTimeout;

		@SerializedName("parkbyspaceen") public int parkbyspaceen;
		@SerializedName("parkbyzasen") public int parkbyzasen;
		@SerializedName("parkbyzaszoneman") public int parkbyzaszoneman;
		@SerializedName("parkbyzassectorman") public int parkbyzassectorman;
		@SerializedName("parkbyzascrit") public int parkbyzascrit;
		@SerializedName("parkbyqren") public int parkbyqren;
		@SerializedName("parkbymapen") public int parkbymapen;
		@SerializedName("parkbyspformen") public int parkbyspformen;
		/**
		 * The form values are strings. The instance getCityOptsDefaults sets both parkbyspform and
		 * parkbyqrform to "1".
		 */
		@SerializedName("parkbyspform") public String parkbyspform;
		@SerializedName("parkbyqrforman") public int parkbyqrforman;
		@SerializedName("parkbyqrform") public String parkbyqrform;

		@SerializedName("parkpbpen") public int parkpbpen;
		@SerializedName("parkpblist") public int parkpblist;
		@SerializedName("parkmultarifnum") public int parkmultarifnum;

		@SerializedName("parkzoneqrformat") public int parkzoneqrformat;

		@SerializedName("tickbyplateen") public int tickbyplateen;
		@SerializedName("ticknumen") public int ticknumen;
		@SerializedName("tickqren") public int tickqren;
		@SerializedName("tickqrformat") public int tickqrformat;

		@SerializedName("rechpagen") public int rechpagen;
		@SerializedName("rechspoten") public int rechspoten;
		@SerializedName("rechdefen") public int rechdefen;
		@SerializedName("rechqren") public int rechqren;
		@SerializedName("rechqrformat") public int rechqrformat;
		@SerializedName("rechcoen") public int rechcoen;
		@SerializedName("rechmodif") public int rechmodif;
		@SerializedName("rechtransf") public int rechtransf;
		/**
		 * The rechdefvalues_* lists below are parallel arrays of amounts under the same "value"
		 * wrapper. Nothing here checks that they have equal lengths.
		 */
		@SerializedName("rechdefvaluePT") public int rechDefValuePayByTransaction;
		@SerializedName("rechdefvalues") public RechargeDefaultValues rechdefvalues;
		@SerializedName("rechdefvalues_amounttobeaddedtobalance") public RechargeDefaultValues rechdefvalues_amounttobeaddedtobalance;
		@SerializedName("rechdefvalues_bonification") public RechargeDefaultValues rechdefvalues_bonification;
		@SerializedName("rechdefvalues_base") public RechargeDefaultValues rechdefvalues_base;
		@SerializedName("rechdefvalues_fee") public RechargeDefaultValues rechdefvalues_fee;
		@SerializedName("rechdefvalues_vat") public RechargeDefaultValues rechdefvalues_vat;
		@SerializedName("rechusersettings") public RechargeSettings rechargeSettings;
		@SerializedName("transferbalancevalues") public RechargeDefaultValues transferMoneyValues;
		@SerializedName("allownopaymethod") public int allownopaymethod;
		@SerializedName("allowchangesubscriptiontype") public int allowChangeSubscriptionType;

		/**
		 * Reuses the SubscriptionType type from GetSubPayOptionsResponse, so both replies parse
		 * the same shape.
		 */
		@SerializedName("subscription_type") public GetSubPayOptionsResponse.SubscriptionType subscriptionType;

		@SerializedName("rechchangepay") public RechargeDefaultValues rechchangepay;
		@SerializedName("rechchangepay_amounttobeaddedtobalance") public RechargeDefaultValues rechchangepay_amounttobeaddedtobalance;
		@SerializedName("rechchangepay_bonification") public RechargeDefaultValues rechchangepay_bonification;
		@SerializedName("rechchangepay_base") public RechargeDefaultValues rechchangepay_base;
		@SerializedName("rechchangepay_fee") public RechargeDefaultValues rechchangepay_fee;
		@SerializedName("rechchangepay_servfee") public RechargeDefaultValues rechchangepay_servfee;
		@SerializedName("rechchangepay_ccfee") public RechargeDefaultValues rechchangepay_ccfee;
		@SerializedName("rechchangepay_vat") public RechargeDefaultValues rechchangepay_vat;
		@SerializedName("rechpaypal") public int rechpaypal;
		@SerializedName("rechPayPal") public RechargeDefaultValues rechPayPal;
		@SerializedName("rechPayPal_amounttobeaddedtobalance") public RechargeDefaultValues rechPayPal_amounttobeaddedtobalance;
		@SerializedName("rechPayPal_bonification") public RechargeDefaultValues rechPayPal_bonification;
		@SerializedName("rechPayPal_base") public RechargeDefaultValues rechPaypal_base;
		@SerializedName("rechPayPal_fee") public RechargeDefaultValues rechPayPal_fee;
		@SerializedName("rechPayPal_vat") public RechargeDefaultValues rechPayPal_vat;

		@SerializedName("rechsponen") public int rechsponen;

		@SerializedName("rechoxxo") public int rechoxxoen;
		@SerializedName("rechOxxo") public RechargeDefaultValues rechOxxo;
		@SerializedName("rechOxxo_subtotal") public RechargeDefaultValues rechOxxo_subtotal;
		@SerializedName("rechOxxo_base") public RechargeDefaultValues rechOxxo_base;
		@SerializedName("rechOxxo_fee") public RechargeDefaultValues rechOxxo_fee;
		@SerializedName("rechOxxo_vat") public RechargeDefaultValues rechOxxo_vat;

		@SerializedName("rechSeven_Eleven") public RechargeDefaultValues rechSeven_Eleven;
		@SerializedName("rechSeven_Eleven_subtotal") public RechargeDefaultValues rechSeven_Eleven_subtotal;
		@SerializedName("rechSeven_Eleven_base") public RechargeDefaultValues rechSeven_Eleven_base;
		@SerializedName("rechSeven_Eleven_fee") public RechargeDefaultValues rechSeven_Eleven_fee;
		@SerializedName("rechSeven_Eleven_vat") public RechargeDefaultValues rechSeven_Eleven_vat;

		@SerializedName("rechFarm_Ahorro") public RechargeDefaultValues rechFarm_Ahorro;
		@SerializedName("rechFarm_Ahorro_subtotal") public RechargeDefaultValues rechFarm_Ahorro_subtotal;
		@SerializedName("rechFarm_Ahorro_base") public RechargeDefaultValues rechFarm_Ahorro_base;
		@SerializedName("rechFarm_Ahorro_fee") public RechargeDefaultValues rechFarm_Ahorro_fee;
		@SerializedName("rechFarm_Ahorro_vat") public RechargeDefaultValues rechFarm_Ahorro_vat;

		@SerializedName("rechFarm_Benavides") public RechargeDefaultValues rechFarm_Benavides;
		@SerializedName("rechFarm_Benavides_subtotal") public RechargeDefaultValues rechFarm_Benavides_subtotal;
		@SerializedName("rechFarm_Benavides_base") public RechargeDefaultValues rechFarm_Benavides_base;
		@SerializedName("rechFarm_Benavides_fee") public RechargeDefaultValues rechFarm_Benavides_fee;
		@SerializedName("rechFarm_Benavides_vat") public RechargeDefaultValues rechFarm_Benavides_vat;

		@SerializedName("shopkeeperbaltrans") public int shopkeeperbaltrans;
		@SerializedName("shopkeeperbaltranscomissionperc") public int shopkeeperbaltranscomissionperc;
		@SerializedName("shopkeeperpark") public int shopkeeperpark;
		@SerializedName("shopkeeperparkcomissionperc") public int shopkeeperparkcomissionperc;
		@SerializedName("shopkeepertransferbalancevalues") public RechargeDefaultValues shopKeeperTransferBalanceValues;
		@SerializedName("shopkeepertransferbalancevalues_profit") public RechargeDefaultValues shopKeeperTransferBalanceValuesProfit;
		@SerializedName("shopkeepertransferbalancevalues_totransfer") public RechargeDefaultValues shopGeeperTransferBalanceValuesToTransfer;

		@SerializedName("warn_no_phone") public int warn_no_phone;
		@SerializedName("city_fine_number_lit") public String city_fine_number_lit;
		@SerializedName("offstparkentryen") public int offstparkentryen;
		@SerializedName("offstparkexiten") public int offstparkexiten;
		@SerializedName("offstparkoccup") public int offstparkoccup;
		@SerializedName("map_screen_type") public int mapScreenType;
		/**
		 * Integer so an absent layout stays null rather than 0.
		 */
		@SerializedName("layout") public Integer layout;
		@SerializedName("parking_warning_minutes") public ParkingWarningMinutes parkingWarningMinutes;
		@SerializedName("show_stop_warning_msg") public int show_stop_warning_msg;
		@SerializedName("plate_management") public PlateManagement plateManagement;
		@SerializedName("tollen") public int tollEnabled;
		@SerializedName("tollcomparequantity") public int tollCompareQuantity;
		/**
		 * Compare against eTollPaymentMethod.getValue(); the enum at the end of this class lists
		 * values 0 to 3.
		 */
		@SerializedName("tollpaymode") public int tollPayMode; // eTollPaymentMethod
		@SerializedName("parkbycurrentlocen") public int parkByCurrentLocationEnabled;
		@SerializedName("parkbyfavlocen") public int parkByFavoriteLocationEnabled;
		/**
		 * These four fields are the ones the static getCityOptsDefaults fills from the PARK_
		 * constants when they arrive as 0.
		 */
		@SerializedName("parkbycurrentlocant") public int parkByCurrentLocationAntiguity;
		@SerializedName("parkbycurrentlocaccuracyred") public int parkByCurrentLocationAccuracyRed;
		@SerializedName("parkbycurrentlocaccuracyora") public int parkByCurrentLocationAccuracyOrange;
		@SerializedName("parkbycurrentlocaccuracygreen") public int parkByCurrentLocationAccuracyGreen;
		@SerializedName("isGPSForParkingMandatory") public int isGPSForParkingMandatory;
		@SerializedName("limit_zone_warning") public int limit_zone_warning;
		@SerializedName("limit_zone_warning_meters") public int limit_zone_warning_meters; // in meters
		@SerializedName("per_transaction_minimum_charge_amount") public int perTransactionMinimumChargeAmount;
		@SerializedName("per_transaction_minimum_charge_currency") public String perTransactionMinimumChargeCurrency;
		/**
		 * skipParkingZoneSelectionConfirmation tests for exactly 1, so any other value, including
		 * a missing key, keeps the confirmation.
		 */
		@SerializedName("lotselectionskipconfirmation") public int lotSelectionSkipConfirmation; // 1 - skips the parking zone selection confirmation


		/**
		 * Each plate attribute comes as a pair of int flags, one for enabled and one for
		 * mandatory. Both read 0 when the server omits them.
		 */
		public class PlateManagement{
			@SerializedName("nickname_enabled") public int nicknameEnabled;
			@SerializedName("nickname_mandatory") public int nicknameMandatory;
			@SerializedName("favourite_enabled") public int favouriteEnabled;
			@SerializedName("favourite_mandatory") public int favouriteMandatory;
			@SerializedName("autopay_enabled") public int autopayEnabled;
			@SerializedName("autopay_mandatory") public int autopayMandatory;
			@SerializedName("vanity_enabled") public int vanityEnabled;
			@SerializedName("vanity_mandatory") public int vanityPlateMandatory;
			@SerializedName("brand_enabled") public int brandEnabled;
			@SerializedName("brand_mandatory") public int brandMandatory;
			@SerializedName("model_enabled") public int modelEnabled;
			@SerializedName("model_mandatory") public int modelMandatory;
			@SerializedName("colour_enabled") public int colourEnabled;
			@SerializedName("colour_mandatory") public int colourMandatory;
			@SerializedName("state_enabled") public int stateEnabled;
			@SerializedName("state_mandatory") public int stateMandatory;
			@SerializedName("vehicle_type_enabled") public int vehicleTypeEnabled;
			@SerializedName("vehicle_type_mandatory") public int vehicleTypeMandatory;
			@SerializedName("picture_enabled") public int pictureEnabled;
			@SerializedName("picture_mandatory") public int pictureMandatory;
		}


		/**
		 * The default and the choices are both kept as strings, not numbers.
		 */
		public class ParkingWarningMinutes {
			@SerializedName("default") public String defaultValue;
			@SerializedName("values") public ParkingWarningMinutesValues values;
		}

		public class ParkingWarningMinutesValues {
			@SerializedName("value") public List<String> values;
		}

		public class StringValues {
			@SerializedName("value") public List<String> values;
		}

		/**
		 * A list of ints under the key "value". It is reused for amount lists and also for
		 * Zone.typeServiceIds.
		 */
		public class RechargeDefaultValues {
			@SerializedName("value") public List<Integer> values;
		}

		/**
		 * All Integer, so a missing setting stays null and can be told apart from 0.
		 */
		public class RechargeSettings {
			@SerializedName("val_autbelow") public Integer val_autbelow;
			@SerializedName("val_autamo") public Integer val_autamo;
			@SerializedName("rechdefvalue") public Integer rechdefvalue;
			@SerializedName("rechdefvalue_base") public Integer rechdefvalue_base;
			@SerializedName("rechdefvalue_fee") public Integer rechdefvalue_fee;
			@SerializedName("rechdefvalue_vat") public Integer rechdefvalue_vat;
		}
	}

	/**
	 * Returns null when urlmarketmsg is absent. Otherwise it returns its list as is, which may
	 * itself be null.
	 */
	public List<String> getNewVersionMessages(){
		return urlmarketmsg == null ? null : urlmarketmsg.msg;
	}

	/**
	 * Searches top-level zones first, then one level of subzones. A zone nested two levels down is
	 * not found. zoneId is unboxed for the int lookups, so it must be non-null whenever zoneTar is
	 * present.
	 */
	public Zone getZoneOrSubzoneById(Integer zoneId){

		if (zoneTar != null){
			// find the zone
			Zone foundZone = zoneTar.getZoneById(zoneId);

			// if we haven't found the zone, try with the subzones
			if (foundZone == null){
				// Example: id 7 is not a top-level zone but is a subzone of zone 2, so getZoneById
				// gives null and this call returns that subzone.
				foundZone = zoneTar.getSubZoneById(zoneId);
			}

			return foundZone;
		}else{
			return null;
		}
	}

	/**
	 * The on-street zone or subzone whose GIS polygon holds the location, or null. GIS zones are
	 * checked from the last one to the first one, as the map does.
	 */
	public Zone getZoneByLocation(Location location){
		// Without a location or GIS data there is nothing to test, so the method returns null and
		// does not throw.
		if (location == null || zoneGIS == null || zoneGIS.zones == null){
			return null;
		}
		LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
		// Walking backwards means that where GIS zones overlap, the one later in the list wins. A
		// hit whose id has no tariff zone does not stop the search.
		for (int i = zoneGIS.zones.size() - 1; i >= 0; --i){
			ZoneGis.Zone gisZone = zoneGIS.zones.get(i);
			boolean inside = false;
			// A non-null polygons list takes precedence. The flat points list is tested only when
			// polygons is null, so an empty but present polygons list never matches.
			if (gisZone.polygons != null){
				for (ZoneGis.ServerPolygon polygon : gisZone.polygons){
					// One polygon containing the point is enough. Empty or missing point lists are
					// skipped so they are never handed to GeomUtils.isPointInPolygon.
					if (polygon.points != null && !polygon.points.isEmpty() && GeomUtils.isPointInPolygon(polygon.points, point)){
						inside = true;
						break;
					}
				}
			} else if (gisZone.points != null && !gisZone.points.isEmpty()){
				inside = GeomUtils.isPointInPolygon(gisZone.points, point);
			}
			// GIS ids refer to tariff zones or their subzones. The match is resolved through
			// zoneTar so callers get the tariff Zone, not the geometry object.
			Zone zone = inside ? getZoneOrSubzoneById(gisZone.id) : null;
			if (zone != null){
				return zone;
			}
		}
		return null;
	}

	/**
	 * Off-street lookup by id. It returns null when zoneTarOffstreet is absent or the id is not
	 * among its zones.
	 */
	public ZoneOffstreet getZoneOffstreetById(Integer zoneId){
		if (zoneTarOffstreet != null){
			return zoneTarOffstreet.getZoneById(zoneId);
		}else{
			return null;
		}
	}

	public Cities getCities() {
		return cities;
	}

	/**
	 * Returns the deserialized list itself, not a copy, and null when zoneTar is missing.
	 */
	public List<Zone> getZones(){
		if (zoneTar != null){
			return zoneTar.zones;
		}else{
			return null;
		}
	}
	/**
	 * Example: one top-level zone with three subzones gives those three. With more than one
	 * top-level zone, the top-level list is returned as is, whatever subzones those zones have.
	 */
	public List<Zone> getSelectableZones(){
		if (zoneTar == null || zoneTar.zones == null || zoneTar.zones.isEmpty()){
			return new ArrayList<>();
		}else{
			if (zoneTar.zones.size() > 1){
				return zoneTar.zones;
			}else{
				// A single top-level zone is not a real choice, so the walk moves down through its
				// subzones.
				return getSelectableZones(zoneTar.zones.get(0/*index zone*/));
			}
		}
	}
	/**
	 * Descends while a zone has exactly one subzone. It returns the first list with two or more
	 * entries, or the last zone itself when its subzone list is empty or null. Example: A has one
	 * child B, and B has children C and D, so the result is [C, D].
	 */
	public List<Zone> getSelectableZones(Zone zone){
		if (zone != null  && zone.getSubzones() != null){
			// Splits the non-null subzone case into more than one, exactly one and empty.
			if (zone.getSubzones().size() > 0) {
				if (zone.getSubzones().size() > 1) {
					return zone.getSubzones();
				} else {
					return getSelectableZones(zone.getSubzones().get(0/*index zone*/));
				}
			}else{
				// An empty subzone list means the zone is a leaf, so it is the only choice.
				List<Zone> initialList = new ArrayList<Zone>();
				initialList.add(zone);
				return initialList;
			}
		}else {
			// Reached only when subzones is null or zone is null. Only the non-null zone gets a
			// one-element list.
			if (zone != null && zone.getSubzones() == null) {
				// a zone without subzones is itself selectable
				List<Zone> initialList = new ArrayList<Zone>();
				initialList.add(zone);
				return initialList;
			}
		}
		// A null zone ends here with a new empty list, so callers never receive null.
		return new ArrayList<Zone>();
	}

	/**
	 * The empty fallback is a new list, not tied to zoneTarOffstreet, so anything added to it is
	 * not kept.
	 */
	public List<ZoneOffstreet> getOffstreetZones(){
		if (zoneTarOffstreet != null && zoneTarOffstreet.zones != null){
			return zoneTarOffstreet.zones;
		}else{
			return new ArrayList<ZoneOffstreet>();
		}
	}

	/**
	 * Returns the tariff list itself, or null when no InfoTAR was sent and createInfoTar has not
	 * run.
	 */
	public List<QueryParkingTariffsResponse.Tariff> getCityTariffs(){
		if (infoTar != null){
			return infoTar.tariffsList;
		}else{
			return null;
		}
	}

	/**
	 * Delegates to Tariffs.getTariffById; null when infoTar is absent.
	 */
	public QueryParkingTariffsResponse.Tariff getTariffById(int tariffId){
		if (infoTar != null){
			return infoTar.getTariffById(tariffId);
		}else{
			return null;
		}
	}

	/**
	 * create infoTar object with a start/stop tariff for each given parking configuration
	 * @param queryParkingNearConfigurationList
	 */
	public void createInfoTar(List<QueryParkingNearConfigurationsResponse.QueryParkingNearConfiguration> queryParkingNearConfigurationList){
		// Replaces any tariffs from the server. With a null input it leaves an empty list, so
		// getCityTariffs then returns an empty list rather than null.
		this.infoTar = new QueryParkingTariffsResponse.Tariffs();
		this.infoTar.tariffsList = new ArrayList<>();
		if (queryParkingNearConfigurationList != null){
			for (QueryParkingNearConfigurationsResponse.QueryParkingNearConfiguration configuration : queryParkingNearConfigurationList){
				// Every configuration becomes a start/stop tariff. Only behaviour, desc and id are
				// set here; the other Tariff fields keep their defaults.
				QueryParkingTariffsResponse.Tariff tariff = new QueryParkingTariffsResponse.Tariff();
				tariff.behaviour = Enums.eTariffBehaviour.StartStop.getValue();
				tariff.desc = configuration.rateDescription;
				tariff.id = Integer.valueOf(configuration.tarId);
				this.infoTar.tariffsList.add(tariff);
			}
		}
	}


	/**
	 * Pairs a day count with a colour string. This class only holds the data.
	 */
	public class NumDaysColours {
		@SerializedName("colours") public List<NumDaysColour> numDaysColour;
	}

	public class NumDaysColour {
		@SerializedName("num_days") public int numDays;
		@SerializedName("colour") public String colour;
	}

	public class UrlMarketMsg{
		public List<String> msg;
	}


	/**
	 * Nesting is polygon list, then point groups, then positions. Each position carries an ord
	 * value, but nothing here sorts by it.
	 */
	public class CityPolygons {
		@SerializedName("citipolygon") public List<CityPolygon> cityPolygonList;
	}

	public class CityPolygon {
		@SerializedName("colour") public String colour;
		@SerializedName("polygon") public List<PolygonPoint> polygonlist;
		/**
		 * Optional message lines per polygon. Each line has text and any number of URLs.
		 */
		@SerializedName("message") public PolygonMessage message;
	}

	public class PolygonPoint {
		@SerializedName("pos") public List<PolygonPointPos> pointList;
	}

	public class PolygonMessage {
		@SerializedName("line") public List<LineMessage> line;
	}

	public class LineMessage {
		@SerializedName("text") public String text;
		@SerializedName("urls") public List<String> urls;
	}

	public class PolygonPointPos {
		@SerializedName("ord") public int order;
		@SerializedName("lat") public double latitude;
		@SerializedName("lon") public double longitude;
	}

	/**
	 * Warnings shown to the user. button1Function is an int code whose handling lives with the
	 * caller.
	 */
	public class UserWarnings {
		@SerializedName("warnings") public List<UserWarning> warnings;
	}

	public class UserWarning {
		@SerializedName("user_id") public String userId;
		@SerializedName("title") public String title;
		@SerializedName("url_image") public String urlImage;
		@SerializedName("status") public String status;
		@SerializedName("text1") public String text1;
		@SerializedName("text2") public String text2;
		@SerializedName("button1_text") public String button1Text;
		@SerializedName("button2_text") public String button2Text;
		@SerializedName("button1_function") public int button1Function;
	}

	public class SyncTablesVersions {
		@SerializedName("make") public long brand;
		@SerializedName("model") public long model;
		@SerializedName("colour") public long color;
		@SerializedName("vehicletype") public long vehicleType;
		@SerializedName("state") public long state;
		@SerializedName("literal") public long literal;
		@SerializedName("literal_language") public long literalLanguage;
	}

	/**
	 * Static so getUserCreditCardData can build one directly. Both fields start as empty strings,
	 * so they stay "" when no branch fills them.
	 */
	public static class CreditCardData {
		public String creditCardType = "";
		public String creditCardPan = "";
	}

	public class CCPaymentsData{
		/**
		 * Linear scan that returns the first entry whose ccprovider equals the given value, or
		 * null when there is none or no list.
		 */
		public CCPaymentData getWithCCProvider(int ccProviderValue){
			if (this.paymentDataList != null){
				for (CCPaymentData paymentData : paymentDataList){
					if (paymentData.ccprovider == ccProviderValue){
						return paymentData;
					}
				}
			}
			return null;
		}

		@SerializedName("ccpaydata") public List<CCPaymentData> paymentDataList;

		/**
		 * Keeps only the entries with the one provider value Enums.CreditCardProvider.PARKEA_P2C,
		 * in list order. It returns an empty list, never null, when paymentDataList is missing.
		 */
		public List<CCPaymentData> getPaymentDataListToShowInMainMenu() {

			List<CCPaymentData> paymentData2ShowInMenu = new ArrayList<>();

			if (paymentDataList != null) {
				for (CCPaymentData paymentData : paymentDataList){
					if (paymentData.ccprovider == Enums.CreditCardProvider.PARKEA_P2C.getValue()){
						paymentData2ShowInMenu.add(paymentData);
					}
				}
			}
			return paymentData2ShowInMenu;
		}
		/**
		 * Returns the complement of the main-menu list: every entry whose provider does not appear
		 * among the main-menu entries, in original order. Example: providers [A, M, B] with M
		 * being the main-menu value give [A, B].
		 */
		public List<CCPaymentData> getPaymentDataListToShowInCreditCardMenu() {

			List<CCPaymentData> paymentData2ShowInMenu = new ArrayList<>();
			List<CCPaymentData> paymentData2ShowInMainMenu = getPaymentDataListToShowInMainMenu();

			if (paymentDataList != null) {

				for (CCPaymentData paymentData : paymentDataList){
					boolean inMainMenu = false;
					// Stops at the first main-menu entry with the same provider. inMainMenu stays
					// false when the main-menu list is empty.
					for (CCPaymentData ccPaymentData : paymentData2ShowInMainMenu){
						if (ccPaymentData.ccprovider == paymentData.ccprovider){
							inMainMenu = true;
						}else{
							inMainMenu = false;
						}
						if (inMainMenu){
							break;
						}
					}
					if (!inMainMenu){
						paymentData2ShowInMenu.add(paymentData);
					}
				}
			}
			return paymentData2ShowInMenu;
		}
	}

	/**
	 * desclit1 and desclit2 arrive as title and description. getUserCreditCardData also shows
	 * title and icon in place of a card PAN and type.
	 */
	public class CCPaymentData{
		@SerializedName("guid") public String guid;
		@SerializedName("hash_seed_key") public String hash_seed_key;
		@SerializedName("ccprovider") public int ccprovider;
		@SerializedName("desclit1") public String title;
		@SerializedName("desclit2") public String description;
		@SerializedName("icon") public String icon;
		@SerializedName("showOrder") public int order;
		@SerializedName("rechdefvaluePT") public int rechargeDefaultValue;
		@SerializedName("token_url") public String token_url;

		@SerializedName("dest_name") public String destinationName;
		@SerializedName("dest_tel") public String destinationTel;
		@SerializedName("dest_rif") public String destinationRif;
		@SerializedName("dest_bank") public String destinationBank;
	}


	/**
	 * The list is private and read only through getCities(), which returns it directly and may
	 * return null.
	 */
	public class Cities{
		@SerializedName("city") private List<City> cities;

		public List<City> getCities(){
			return cities;
		}
	}


	public static class City{

		@SerializedName("@id") private int id = -1;
		@SerializedName("#text") private String name = null;
		@SerializedName("countryId") private String countryId;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setCountryId(String countryId) {
			this.countryId = countryId;
		}

		public String getCountryId() {
			return countryId;
		}

		@Override
		public String toString() {
			return this.getName();
		}

		/**
		 * Two cities are equal when their ids match, whatever their names. Anything else falls
		 * back to Object identity.
		 */
		@Override
		public boolean equals(Object o) {

			if (o instanceof City){
				return getId() == ((City) o).getId();
			}else{
				return super.equals(o);
			}
		}
	}


	/**
	 * Serializable, so it can travel in a Bundle or Intent. Zones nest through subzones, which use
	 * the same type.
	 */
	public static class Zone implements Serializable {

		@SerializedName("id") private int id;
		@SerializedName("desc") private String zoneDescription;
		@SerializedName("colour") private String zoneColour;
		@SerializedName("numdesc") private String numberDescription;
		@SerializedName("lit") private int numberOfLiteral;
		@SerializedName("subzone") private List<Zone> subzones;
		@SerializedName("type") public int type;
		@SerializedName("info_url") public String infoUrl;
		@SerializedName("typeservice_ids") private CityOpt.RechargeDefaultValues typeServiceIds;
		@SerializedName("allowbypassmap") public String allowBypassMap;

		/**
		 * Only the exact string "1" counts as true; null or any other text gives false.
		 */
		public boolean allowBypassMap(){
			return "1".equals(this.allowBypassMap);
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getZoneDescription() {
			return zoneDescription;
		}

		public void setZoneDescription(String zoneDescription) {
			this.zoneDescription = zoneDescription;
		}

		public List<Zone> getSubzones() {
			return subzones;
		}


		public String getNumberDescription() {
			return numberDescription;
		}

		public void setNumberDescription(String numberDescription) {
			this.numberDescription = numberDescription;
		}

		/**
		 * Example: numdesc "12" and desc "Centro" give "12 - Centro". An empty or null numdesc
		 * gives the description alone.
		 */
		public String getFullDescription(){
			return TextUtils.isEmpty(getNumberDescription()) ? getZoneDescription() : String.format("%s - %s", getNumberDescription(), getZoneDescription());
		}

		@Override
		public String toString() {
			return getFullDescription();
		}

		public String getZoneColour(){
			return this.zoneColour;
		}

		/**
		 * Maps the raw type int through Enums.eGroupType.fromInt. Unknown values are handled
		 * there.
		 */
		public Enums.eGroupType getGroupType(){
			return Enums.eGroupType.fromInt(type);
		}

		/**
		 * True when typeServiceIds contains the enum's value. A missing id list gives false.
		 */
		public boolean hasTypeOfServiceType(Enums.eTypeOfServiceType typeOfServiceType){
			if (this.typeServiceIds != null && this.typeServiceIds.values != null){
				for (int typeValue : typeServiceIds.values){
					if (typeValue == typeOfServiceType.getValue()){
						return true;
					}
				}
			}
			return false;
		}

	}

	/**
	 * Inner class bound to its response. getZoneById scans top-level zones only, and
	 * getSubZoneById scans one level of subzones in zone order. In both, the first id match wins.
	 */
	public class ZoneTar {
		@SerializedName("zone") private List<Zone> zones;

		public Zone getZoneById(int id){

			if (this.zones == null){
				return null;
			}
			for (Zone zone : zones){
				if (zone.getId() == id){
					return zone;
				}
			}
			return null;
		}

		public Zone getSubZoneById(int id) {

			if (this.zones == null){
				return null;
			}
			for (Zone zone : zones){
				if (zone.subzones != null){
					for (Zone subzone : zone.subzones){
						if (subzone.getId() == id){
							return subzone;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Same order as the outer getZoneOrSubzoneById: zone first, then subzone. zoneID must be
		 * non-null because it is unboxed.
		 */
		public Zone getZone(Integer zoneID) {
			Zone z = this.getZoneById(zoneID);
			if (z == null){
				return this.getSubZoneById(zoneID);
			}
			return z;
		}
	}

	/**
	 * Off-street zones have no subzones, so one linear id scan covers them.
	 */
	public class ZoneTarOffstreet {
		@SerializedName("zone") private List<ZoneOffstreet> zones;

		public ZoneOffstreet getZoneById(int id){

			if (this.zones == null){
				return null;
			}
			for (ZoneOffstreet zone : zones){
				if (zone.getId() == id){
					return zone;
				}
			}
			return null;
		}
	}

	/**
	 * Unlike Zone, its full description uses the numeric id rather than numdesc. Example: id 5 and
	 * desc "Lot" give "5 - Lot", and a null desc gives "5 - null".
	 */
	public static class ZoneOffstreet implements Serializable {

		@SerializedName("id") private int id;
		@SerializedName("desc") private String zoneDescription;
		@SerializedName("colour") private String zoneColour;
		@SerializedName("info_url") private String infoUrl;
		@SerializedName("numdesc") private String numberDescription;
		@SerializedName("lit") private int numberOfLiteral;
		@SerializedName("occupancy") private String occupancy;
		@SerializedName("offparking_type") private int offparking_type;


		public int getId() {
			return id;
		}

		public String getZoneDescription() {
			return zoneDescription;
		}

		public String getZoneColour(){
			return this.zoneColour;
		}

		public String getZoneFullDescription(){
			return Integer.toString(this.getId()) + " - " + getZoneDescription();
		}


		@Override
		public String toString() {
			return this.getZoneFullDescription();
		}

		/**
		 * The group type comes from offparking_type, not from a type field as in Zone.
		 */
		public Enums.eGroupType getGroupType(){
			return Enums.eGroupType.fromInt(offparking_type);
		}

		public String getInfoUrl(){
			return this.infoUrl;
		}
	}

	/**
	 * Inside this class, Zone means ZoneGis.Zone, the geometry record, which shadows the outer
	 * tariff Zone. Its getZoneById returns geometry, not a tariff zone.
	 */
	public static class ZoneGis {

		@SerializedName("zone") public List<Zone> zones;

		public Zone getZoneById(int id){
			if (this.zones == null){
				return null;
			}
			for (Zone zone : zones){
				if (zone.id == id){
					return zone;
				}
			}
			return null;
		}

		/**
		 * A zone gives its outline either as several polygons or as one flat point list.
		 * getZoneByLocation prefers polygons whenever that list is non-null.
		 */
		public class Zone{
			@SerializedName("@id") public int id;
			@SerializedName("@centerLat") public double centerLat;
			@SerializedName("@centerLon") public double centerLon;
			@SerializedName("polygon") public List<ServerPolygon> polygons;
			@SerializedName("pos") public List<ServerGeoPoint> points;
		}

		/**
		 * One outline in a multi-polygon zone. z and num are stored as sent and not used here.
		 */
		public static class ServerPolygon{
			@SerializedName("@z") public int z;
			@SerializedName("@num") public int num;
			@SerializedName("pos") public List<ServerGeoPoint> points;
		}

		public static class ServerGeoPoint {
			@SerializedName("@lat") public double latitude;
			@SerializedName("@lon") public double longitude;
			@SerializedName("@ord")  public int ord;
		}

	}

	/**
	 * Int codes that match CityOpt.tollPayMode. Compare with getValue() rather than ordinal().
	 */
	public enum eTollPaymentMethod {
		ONLINE_ONLY(0),
		OFFLINE_ALLOWED(1),
		OFFLINE_CONDITIONED_TO_CURRENT_BALANCE(2),
		OFFLINE_CONDITIONED_TO_AVERAGE_BALANCE(3);

		public final int eValue;

		eTollPaymentMethod( int value) {
			this.eValue = value;
		}

		public int getValue() { return eValue;}
	}

	/**
	 * id is sent as a string and idExt is what toString shows, which may be null.
	 */
	public static class ParkingSpace implements Serializable {

		@SerializedName("@id") public String id;
		@SerializedName("@number") public int number;
		@SerializedName("@idext") public String idExt;
		@SerializedName("@prefix") public String prefix;

		/**
		 * Example: "123" gives 123, while null, "" or "A12" give 0. The boxed result is never
		 * null.
		 */
		public Long getId() {
			if (!TextUtils.isEmpty(this.id)){
				try{
					return Long.parseLong(this.id);
				}catch (Exception e){
					// not a number, fall back to 0
				}
			}
			return (long) 0;
		}

		@Override
		public String toString() {
			return this.idExt;
		}
	}

	public static class ParkingSpaceList implements Serializable {

		@SerializedName("parking_space") public List<ParkingSpace> parkingSpaceList;
	}


	/**
	 * False when cityOpt is missing or the flag is anything other than 1.
	 */
	public boolean skipParkingZoneSelectionConfirmation(){
		return (cityOpt != null  &&
						cityOpt.lotSelectionSkipConfirmation == 1);
	}

	/**
	 * Fills only the four current-location fields that are exactly 0 from the PARK_ statics and
	 * leaves other values as they are. Example: green 0 becomes 10 while orange 40 stays 40. The
	 * argument is changed in place and returned. A null argument yields a new CityOpt.
	 */
	public static CityOpt getCityOptsDefaults(CityOpt defaultCityOpts){

		if (defaultCityOpts == null){
			defaultCityOpts = new CityOpt();
		}
		// if there isn't any value for each field, we need to set it to default value
		defaultCityOpts.parkByCurrentLocationAccuracyGreen = defaultCityOpts.parkByCurrentLocationAccuracyGreen == 0 ? PARK_ACURRACY_GREEN : defaultCityOpts.parkByCurrentLocationAccuracyGreen;
		defaultCityOpts.parkByCurrentLocationAccuracyOrange = defaultCityOpts.parkByCurrentLocationAccuracyOrange == 0 ? PARK_ACCURACY_ORANGE : defaultCityOpts.parkByCurrentLocationAccuracyOrange;
		defaultCityOpts.parkByCurrentLocationAccuracyRed = defaultCityOpts.parkByCurrentLocationAccuracyRed == 0 ? PARK_ACCURACY_RED : defaultCityOpts.parkByCurrentLocationAccuracyRed;
		defaultCityOpts.parkByCurrentLocationAntiguity = defaultCityOpts.parkByCurrentLocationAntiguity == 0 ? PARK_ANTIGUITY : defaultCityOpts.parkByCurrentLocationAntiguity;
		return defaultCityOpts;
	}

	/**
	 * Builds a fresh CityOpt without reading this response's cityOpt. Fields not set here keep
	 * Java defaults, 0 for ints and null for objects. Assigning 0 or null repeats those defaults.
	 */
	public CityOpt getCityOptsDefaults(){

		CityOpt cityOpts = new CityOpt();
		cityOpts.parken = 1;
		cityOpts.leaven = 0;
		cityOpts.ticken = 1;
		cityOpts.rechen = 1;
		cityOpts.moren = 0;
		cityOpts.curopen = 0;

		cityOpts.hisopen = 0;
		cityOpts.ocupen = 0;
		cityOpts.backen = 0;

		cityOpts.parkpbpen = 1;
		cityOpts.parkpblist = 4;
		cityOpts.parkbyspaceen = 1;
		cityOpts.parkbyzasen = 1;
		cityOpts.parkbyqren = 0;
		cityOpts.parkbymapen = 0;
		cityOpts.parkbyspformen = 0;
		cityOpts.parkbyspform = "1";
		cityOpts.parkbyzaszoneman = 0;
		cityOpts.parkbyzassectorman = 1;
		cityOpts.parkbyzascrit = 1;
		cityOpts.parkbyqrforman = 0;
		cityOpts.parkbyqrform = "1";
		cityOpts.parkmultarifnum = 2;
		cityOpts.ticknumen = 1;
		cityOpts.tickqren = 1;

		cityOpts.rechqren = 1;
		cityOpts.rechcoen = 1;
		cityOpts.rechdefen = 1;
		cityOpts.rechpagen = 1;
		cityOpts.rechspoten = 1;
		cityOpts.rechdefvalues = null;

		cityOpts.tollEnabled = 0;

		cityOpts.parkByCurrentLocationEnabled = 0;
		cityOpts.parkByFavoriteLocationEnabled = 0;

		cityOpts.isGPSForParkingMandatory = 0;
		cityOpts.rechpaypal = 0;

		// location age and accuracy defaults
		cityOpts.parkByCurrentLocationAntiguity = PARK_ANTIGUITY;
		cityOpts.parkByCurrentLocationAccuracyRed = PARK_ACCURACY_RED;
		cityOpts.parkByCurrentLocationAccuracyOrange = PARK_ACCURACY_ORANGE;
		cityOpts.parkByCurrentLocationAccuracyGreen = PARK_ACURRACY_GREEN;

		cityOpts.rechDefValuePayByTransaction = 0;
        cityOpts.rechdefvalues_amounttobeaddedtobalance = null;
		cityOpts.rechdefvalues_bonification = null;

		cityOpts.rechchangepay_amounttobeaddedtobalance  = null;
		cityOpts.rechchangepay_bonification = null;

		cityOpts.rechPayPal_amounttobeaddedtobalance  = null;
		cityOpts.rechPayPal_bonification = null;

		return cityOpts;

	}


	/**
	 * Always returns an object. Fields stay "" when there is no user data, and when no payment
	 * entry matches a provider without a PAN.
	 */
	public CreditCardData getUserCreditCardData(){
		UserDataCommon userData = this.getUserData();
		CreditCardData creditCard = new CreditCardData();
		if (userData != null){
			// Whatever fromString returns for the gateway string decides the branch. A null
			// provider also takes the first branch, since creditCardProviderHasPan is false for
			// only one constant.
			Enums.CreditCardProvider provider = Enums.CreditCardProvider.fromString(userData.payment_gateway_ccprovider);
			if (creditCardProviderHasPan(provider)){
				creditCard.creditCardPan = userData.creditCardPAN;
				creditCard.creditCardType = userData.creditCardType;
			}else if (provider != null){

				// For a provider without a PAN, the matching entry's title and icon stand in for
				// the card number and type, so the display has something to show.
				CCPaymentsData ccPaymentsData = this.creditCardsData;
				if (ccPaymentsData != null && ccPaymentsData.paymentDataList != null){
					for (CCPaymentData ccPaymentData : ccPaymentsData.paymentDataList){
						// get the item which matches the provider
						if (ccPaymentData.ccprovider == provider.getValue()){
							creditCard.creditCardPan =  ccPaymentData.title;
							creditCard.creditCardType = ccPaymentData.icon;
							break;
						}
					}
				}
			}
		}

		return creditCard;
	}

	/**
	 * True for every provider, null included, except Enums.CreditCardProvider.CHECKOUT_PRO.
	 */
	public boolean creditCardProviderHasPan(Enums.CreditCardProvider provider){
		if (provider == Enums.CreditCardProvider.CHECKOUT_PRO){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Returns a provider only when exactly one entry is left after the main-menu providers are
	 * removed. With none, several or no card data it returns 0.
	 */
	public int getDefaultCreditCardProvider(){
		if (creditCardsData != null){
			List<CCPaymentData> paymentDataList = creditCardsData.getPaymentDataListToShowInCreditCardMenu();
			if (paymentDataList.size() == 1){
				return paymentDataList.get(0).ccprovider;
			}
		}
		return 0;
	}

}
