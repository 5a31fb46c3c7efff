package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse.Step;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse.Tariff;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.CreditCard3DSUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.ParkingWheelSoundManager;
import com.welreria.library.utils.SystemUtils;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.SeekArc;
import com.welreria.library.view.Toast;

import java.util.List;

import org.joda.time.DateTime;

public class UserParkSelectTimeWheelFragment extends BaseFragment implements SeekArc.OnSeekArcChangeListener {


    private static final String TAG = UserParkSelectTimeWheelFragment.class.getSimpleName();

    private static final int DEFAULT_WHEEL_STEPS = 50;

    private AQuery aq;
    private SeekArc seekArc;

    private String plate = "";
    private String parkingSector = "";
    private String parkingSpaceId = "";
    private String parkingSpaceDescription = "";
    private String tariffType = "";
    private String tariffDesc = "";
    private String bonificationName;

    private String zoneSectorDescription;
    private String cityCurrency;
    private String streetSectionId = "";
    private String streetSectionDescription = "";
    private int tariffBehaviour = 0;
    private int cityId = 0;
    private int previousSelectedStep = 0;
    private int selectedStep;
    private String initialDateStr;
    private DateTime initialDate;
    private String mEndTime = "";
    private ParkingParamsContainer mParkingParamsContainer = null;
    private List<Step> steps;
    private Activity mActivity = null;
    private String mConfirmButtonText;
    private boolean receivingActivityResult = false;
    private static final String SELECTED_STEP_FILE = "selStep";

    public static void gotoWheelConfirmation(ParkingParamsContainer params, Activity activity){
        //preparo los parametros
        Bundle bundle = new Bundle ();
        Gson gson = new Gson();
        String jsonParams = gson.toJson(params);
        // The key "params_container" must match the one read in onCreateView of the receiving
        // screen.
        bundle.putString("params_container", jsonParams);

        //Navego a la confirmacion
        UserParkSelectTimeWheelConfirmationFragment fragment = new UserParkSelectTimeWheelConfirmationFragment();
        fragment.setArguments(bundle);

        //Llamo a la confirmacion
        FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher)activity;
        // A null activity skips navigation instead of failing.
        if (fragmentsSwitcher!=null)
            fragmentsSwitcher.switchFragment(fragment);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fr_user_park_time_wheel, null);

        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        seekArc = (SeekArc)aq.id(R.id.seekArcTime).getView();

        seekArc.setOnSeekArcChangeListener(this);

        Bundle args = getArguments();

        if(args != null){

            plate = args.getString("plate");
            parkingSector = args.getString("parkingSector");
            parkingSpaceId = args.getString("parkingSpace");
            parkingSpaceDescription = args.getString("parkingSpaceDescription");
            tariffDesc = args.getString("tariffDesc");
            tariffType = args.getString("tariffType");
            cityId = args.getInt("cityId");
            streetSectionId = args.getString("streetSectionId");
            streetSectionDescription = args.getString("streetSection");
            // When the key is missing the slider behaviour is assumed. This also hides the delayed
            // payment warning in showCreditCardInfo.
            tariffBehaviour = args.getInt("tariffBehaviour", Enums.eTariffBehaviour.SelectTimeWithSlider.getValue());

            String jsonParams = args.getString("params_container");
            Gson gson = new Gson();
            mParkingParamsContainer =  gson.fromJson(jsonParams, ParkingParamsContainer.class);
        }

        zoneSectorDescription = UserParkSelectTimeBaseFragment.getZoneSectorDescription(parkingSector);
        // The layout's original button text is kept as a format template, read before
        // updateConfirmButton overwrites the same view.
        mConfirmButtonText = aq.id(R.id.button_text).getText().toString();

        aq.id(R.id.btn_back).clicked(bottomButtonsListener);
        aq.id(R.id.btn_menu).clicked(bottomButtonsListener);

        aq.id(R.id.btn_confirm).clicked(bottomButtonsListener);

        // Mostrar warning de pago diferido
        // segun el comportamiento de la tarifa
        showCreditCardInfo();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TimeWheelSelectionScreen.getName());


        return view;
    }


    //Si estamos recibiendo el resultado de Activity for result (canal encriptado).
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The flag is only set by onActivityResult, and only for request 3 with RESULT_OK. On that
        // path the step index restored from file is shown again and tariff data is not reloaded,
        // so no automatic confirmation can be triggered a second time.
        if (receivingActivityResult)
        {
            //Mostrar ultimo dato seleccionado.
            showSelectedStep();

            configureWheel();
        }
        else {
            loadTariffData(tariffType);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CreditCard3DSUtils.REQUEST_CARD_VALIDATION)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // This is set before the saved index is read, so onActivityCreated takes the
                // restore path instead of loading tariffs.
                receivingActivityResult = true;

                // El fragment se ha vuelto a crear, con estos datos se
                // establecera la pantalla como estaba
                loadSelectedStep();

                ThreeDSDetails threeDSDetails = CreditCard3DSUtils.getThreeDSDetails(data);
                // The operation is confirmed straight away with the 3DS data returned, without
                // going back through the confirm button.
                autoConfirm(threeDSDetails);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The wheel sound is released when the screen pauses and is reloaded by the sound manager
        // on the next play.
        ParkingWheelSoundManager.releaseSound();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * Evento que es disparado cada vez que la wheel se mueve
     */
    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, int progressmDates, int max, int totalProgress, int totalMax,
                                  boolean fromUser) {

        // Position 0 is the empty wheel, not the first step. Any other position maps to step index
        // totalProgress - 1.
        if (totalProgress==0) {
            clearStep();
        }
        else if (steps!=null) {

            int selectedStep = totalProgress - 1;
            // Positions past the end of steps are ignored and keep the previous display.
            if (selectedStep<steps.size()) {

                // The index is stored even for a non-selectable step, so confirm() later rejects
                // it through isSelectable().
                UserParkSelectTimeWheelFragment.this.selectedStep = selectedStep;
                Step step = steps.get(selectedStep);
                if (step.isSelectable()) {

                    aq.id(R.id.cost_information_layout).visible();
                    aq.id(R.id.hint_information).gone();

                    updateTime(step.getTime());
                    updateEndDateTime(step.getTariffDate());
                    updateConfirmButton(step.getTotal());

                    // Sound and vibration fire only when the index changes, not on every progress
                    // event for the same step. previousSelectedStep starts at 0, so reaching index
                    // 0 first gives no feedback.
                    if (UserParkSelectTimeWheelFragment.this.selectedStep != previousSelectedStep) {
                        previousSelectedStep = UserParkSelectTimeWheelFragment.this.selectedStep;

                        playWheelVibrationSound();
                    }
                }
                else
                    clearStep();

            }
        }
    }


    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {
    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
    }

    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();

            if(id == R.id.btn_back){

                // mActivity is only set in onAttach when the context is an Activity. It must
                // implement FragmentsSwitcher, or this cast throws.
                FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher)mActivity;
                fragmentsSwitcher.backWithoutFinish();

            }else if(id == R.id.btn_menu){

                FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher)mActivity;
                fragmentsSwitcher.openSlideMenu();

            }

            else if(id == R.id.btn_confirm){
                confirm();
            }

        }
    };

    /**
     * Guarda el selectedStep en memoria temporal.
     */
    private void saveSelectedStep(){

        Context context = IntegraApp.getContext();

        String value =  String.valueOf(selectedStep);

        // The index goes to a file rather than a field so it survives the fragment being created
        // again while the encrypted channel runs.
        SystemUtils.saveToTextFile(value, SELECTED_STEP_FILE, context);
    }


    /**
     * Si hay un step guardado, lo recupera.
     */
    private void loadSelectedStep(){

        Context context = IntegraApp.getContext();

        String value = SystemUtils.getFromFileText(SELECTED_STEP_FILE, context);

        // A missing file or non-numeric content leaves selectedStep unchanged, because the parse
        // error is swallowed.
        if (value!=null){

            try{
                int state= Integer.parseInt(value);
                selectedStep = state;
            }
            catch(Exception ex){

            }
        }

    }

    /**
     * Muestra los datos del step seleccionado en los datos del fragment.
     */
    private void showSelectedStep(){

        // Precondition: steps is filled and holds selectedStep, otherwise get() throws.
        Step step = steps.get(selectedStep);
        if (step.isSelectable()) {

            aq.id(R.id.cost_information_layout).visible();
            aq.id(R.id.hint_information).gone();

            updateTime(step.getTime());
            updateEndDateTime(step.getTariffDate());
            updateConfirmButton(step.getTotal());

            if (selectedStep != previousSelectedStep) {
                previousSelectedStep = selectedStep;

                playWheelVibrationSound();
            }
        }
        else
            clearStep();

    }

    /**
     * Muestra el aviso de pago diferido si la tarifa es StartStop hibrida.
     */
    private void showCreditCardInfo(){

        // Only hybrid start-stop tariffs show the delayed payment notice.
        if (tariffBehaviour == Enums.eTariffBehaviour.StartStopHybrid.getValue())
            aq.id(R.id.textview_delayed_payment).visible();
        else
            aq.id(R.id.textview_delayed_payment).gone();
    }


    /**
     * Una vez seleccionado el tiempo en la WHEEL, se pulsa el boton CONFIRM.
     * El sistema avanza a la pantalla de confirmacion.
     */
    private void confirm(){

        if (steps!=null){

            QueryParkingOperationWithTimeStepsResponse.Step step = steps.get(selectedStep);

            if (step.isSelectable()) {

                // Guardo los datos del step por si el canal es encriptado
                // para llevar la informacion de estado al resultado, y volver a refrescar la interfaz
                saveSelectedStep();

                // Incluir los datos del step seleccionado en el container
                loadDataIntoParkingContainer(step);

                // Chequear si el user tiene ya informacion de como pagar
                // y si el saldo es suficiente.
                if (userHasHowToPayStep(step))
                    // El usuario puede operar
                    UserParkSelectTimeWheelFragment.gotoWheelConfirmation(mParkingParamsContainer, getActivity());
                else{
                    // Calcular la cantidad a recargar
                    UserInfo userInfo = UserModel.single().getUserInfo();
                    int amount = (userInfo != null) ? userInfo.getBalance() : 0;
                    // Amount to recharge, e.g. balance 300 and total 500 give 200. The absolute
                    // value keeps it positive whichever of the two is larger.
                    int amountAsInt = Math.abs(amount - step.getTotal());

                    // Recargar
                    UserParkTariffSelectionFragment.gotoRechargeScreen(mParkingParamsContainer, amountAsInt, getActivity(),
                            "payParkingRechargeAfterWheel");
                }
            }
        }
    }


    /**
     * Anade los datos del step a la coleccion de parametros.
     * @param step = Step seleccionado y validado.
     */
    private void loadDataIntoParkingContainer(QueryParkingOperationWithTimeStepsResponse.Step step){

        // Cacheo la respuesta del servidor
        QueryParkingOperationWithTimeStepsResponse response = QueryParkingOperationWithTimeStepsResponse.savedResponse;
        if (mParkingParamsContainer!=null) {

            mParkingParamsContainer.setParkingTimeStep(step);
            mParkingParamsContainer.setParkingCityCurrency(cityCurrency);

            mParkingParamsContainer.setPostpay(response.postpay);
            mParkingParamsContainer.setVehicleType(response.vehicleType);

            // The end date of the parking is the tariff date of the chosen step.
            mParkingParamsContainer.setFinalDate(DateTimeUtils.getFromString(step.getTariffDate()));
            mParkingParamsContainer.setPlateNumber(plate);
            mParkingParamsContainer.setParkingSpace(parkingSpaceId);

            // Street section, zone and tariff are only filled when absent, so values already in
            // the container are kept.
            if (mParkingParamsContainer.getStreetSectionId()==null)
                mParkingParamsContainer.setStreetSection(streetSectionId, streetSectionDescription, null);

            if (mParkingParamsContainer.getZone()==null) {
                // The zone id comes from the saved response's sector, which must be numeric.
                int zoneId = Integer.parseInt(response.parkingSector);
                QueryLoginCityResponse.Zone zone = CityDataSaver.getInstance().getCityData().getZoneOrSubzoneById(zoneId);
                mParkingParamsContainer.setZone(zone);
            }

            if (mParkingParamsContainer.getTariff()==null) {
                Tariff tariff = CityDataSaver.getInstance().getCityData().getTariffById(response.tariffId);
                mParkingParamsContainer.setTariff(tariff);
            }
        }
    }

    /**
     * Confirma la operacion, con los datos 3DS devueltos por el canal encriptado si los hay.
     * @param threeDSDetails Datos 3DS, o null.
     */
    private void autoConfirm(ThreeDSDetails threeDSDetails){

        UserParkSelectTimeWheelConfirmationFragment.confirm(mParkingParamsContainer, threeDSDetails, this, getActivity());
    }


    /**
     * Muestra el día de la semana de inicio de la operación.
     * @param dateTime Datos con la fecha y hora de inicio.
     */
    private void showStartDayName(DateTime dateTime) {
        int startDayNameArea = R.id.start_day_name_layout;
        int startDayName = R.id.start_day_name_textview;
        int startDayNameImage = R.id.start_day_name_image;
        UiUtils.showDayName(dateTime, startDayNameArea, startDayName, startDayNameImage, aq, getContext());
    }

    /**
     * Muestra el día de la semana de finalizacion de la operación.
     * @param dateTime Datos con la fecha y hora de finalizacion.
     */
    private void showEndDayName(DateTime dateTime) {
        int endDayNameArea = R.id.end_day_name_layout;
        int endDayName = R.id.end_day_name_textview;
        int endDayNameImage = R.id.end_day_name_image;
        UiUtils.showDayName(dateTime, endDayNameArea, endDayName, endDayNameImage, aq, getContext());
    }

    private void loadTariffData(String tariffType){

        final Activity context = mActivity;

        //Obtengo los datos cacheados en la llamada QueryParkingOperationWithTimeStepsResponse (llamada previa)
        QueryParkingOperationWithTimeStepsResponse response = QueryParkingOperationWithTimeStepsResponse.savedResponse;

        // Only a saved response with result 1 is used. Anything else clears the wheel and shows a
        // system error.
        if(response != null && response.result == 1){

            cityCurrency = response.getCurrency();

            // Datos que pueden depender del tipo de Tariff
            QueryParkingOperationWithTimeStepsResponse.ParkingData parkingData;

            QueryParkingOperationWithTimeStepsResponse.Additionals additionals = response.additionals;
            if (additionals!=null && additionals.parkingDataList!=null) {

                    parkingData = null;
                    for (QueryParkingOperationWithTimeStepsResponse.ParkingData data  : additionals.parkingDataList)
                    {
                        // El tipo de tariff se identifica en el Step seleccionado
                        int tariffTypeStep = data.tariffType;
                        // tariffType must be a numeric string, otherwise this throws. It is only
                        // parsed when the list has entries.
                        int tariffTypeLocal = Integer.valueOf(tariffType);

                        // Primer cumplimiento de compatibilidad de Tariff a seleccionar
                        if (tariffTypeStep==tariffTypeLocal) {
                            parkingData = data;
                            break;
                        }
                    }
            }
            else
                parkingData = null;

            // Tariff record
            Tariff tariff = null;

            // Datos de la fecha de inicio de la transicion
            // que podrian tener diferentes caminos de descripcion
            // a tenor del tipo de tariff seleccionado.
            if (parkingData==null){

                initialDateStr = response.initialDate;
                initialDate = UiUtils.getDateTimeFromString(initialDateStr);

                steps = response.getTariffSteps().getSteps();
            }

            // Se especificaron los datos de unos parametros
            else{
                initialDateStr = parkingData.initialDate;
                initialDate = UiUtils.getDateTimeFromString(initialDateStr);

                steps = parkingData.tariffSteps.getSteps();
            }

            mParkingParamsContainer.setSteps(steps);
            mParkingParamsContainer.setInitialDate(initialDate);

            aq.id(R.id.start_date).text(UiUtils.formatDateWithMonthDay(initialDate));
            aq.id(R.id.start_time).text(UiUtils.formatTime(initialDate));
            showStartDayName(initialDate);

            // Calcular el step por defecto
            selectedStep = 0;
            // The default is the first step marked default, or index 0 if none is.
            int selCounter = 0;
            for (Step step : steps) {
                if (step.isDefault())
                {
                    selectedStep = selCounter;
                    break;
                }
                ++selCounter;
            }

            // Auto act: Si existe una cantidad seleccionada, vamos hacia ella.
            Integer autoAmount = null;
            if (mParkingParamsContainer!=null){
                autoAmount = mParkingParamsContainer.getAutoSelectAmount();

                tariff = mParkingParamsContainer.getTariff();
            }

            // Indice del step recorrido
            int autoBalanceSelectStep = 0;

            // Ha sido seleccionado una cantidad de balance en activacion
            if (autoAmount!=null){
                for (Step step : steps)
                {
                    int stepQuantity = step.quantity;
                    // The first step whose quantity reaches the amount overrides the default, e.g.
                    // quantities 100, 200, 300 with amount 150 select index 1. If none reaches it,
                    // the default step stays.
                    if (stepQuantity >= autoAmount)
                    {
                        // Establecer el step en el wheel
                        selectedStep = autoBalanceSelectStep;
                        break;
                    }
                    ++autoBalanceSelectStep;
                }
            }

            // The wheel is set before any automatic confirmation, so the chosen step is shown
            // first.
            configureWheel();

            // Autoact: no se selecciono importe.
            if (tariff==null)
            {
                QueryParkingTariffsResponse.Tariffs infoTar = CityDataSaver.getInstance().getCityData().infoTar;
                if (infoTar!=null)
                    // El tipo de Tariff seleccionado, se encuentra en su forma completa en los Tariff's.
                    tariff = infoTar.getTariffById(Integer.parseInt(tariffType));
            }

            boolean autoact = tariff != null && tariff.isAutoStart();

            // Verificar si, segun la configura, se debe autoact
            if (autoact) {

                // For auto-start tariffs the operation is confirmed with no 3DS data and no user
                // action.
                autoConfirm(null);
            }

        }else{

            clearStep();

            if (context!=null)
                Toast.showToast(context, com.welreria.library.R.string.error_system);
        }

    }


    /**
     * Actualiza la descripcion del tiempo.
     * @param minutes Cantidad de minutos.
     */
    private void updateTime(int minutes){

        String textTime = UiUtils.formatMinutes(minutes);

        aq.id(R.id.textview_time).text(textTime);

    }


    /**
     * Actualiza la descripcion de la fecha y la hora de finalizacion.
     * @param date Fecha de finalizacion.
     */
    private void updateEndDateTime(String date) {

        DateTime dateTime = UiUtils.getDateTimeFromString(date);

        // end date
        String textDate = UiUtils.formatDateWithMonthDay(date);
        aq.id(R.id.end_date).text(textDate);

        // end time
        String textTime = UiUtils.formatTime(date);
        aq.id(R.id.end_time).text(textTime);

        // end day name
        showEndDayName(dateTime);

        // The end time is kept as the raw string received from the step.
        mEndTime = date;
    }

    /**
     * Limpiar los datos relatico al step seleccionado
     */
    private void clearStep(){

        aq.id(R.id.time).text("--");

        aq.id(R.id.end_date).text("--");
        aq.id(R.id.end_time).text("-:-h");

        // Hiding and disabling the button keep confirm() from being reached without a selectable
        // step.
        aq.id(R.id.btn_confirm).invisible();
        aq.id(R.id.btn_confirm).enabled(false);

        QueryParkingOperationWithTimeStepsResponse response = QueryParkingOperationWithTimeStepsResponse.savedResponse;

        aq.id(R.id.linear_layout_receipt_layout_0).gone();
        aq.id(R.id.linear_layout_receipt_layout_1).gone();
        aq.id(R.id.linear_layout_receipt_layout_5).gone();
        aq.id(R.id.linear_layout_receipt_layout_6).gone();

        // The wheel, pay button and start fields are hidden only when no saved response exists.
        // Otherwise the wheel stays usable for choosing another step.
        if (response==null)
        {

            aq.id(R.id.seekArcTime).invisible();
            aq.id(R.id.pay_button_container).invisible();

            aq.id(R.id.start_date).text("--");
            aq.id(R.id.start_time).text("--");
        }

        aq.id(R.id.linear_layout_time_wheel_start_help).visible();
        aq.id(R.id.linear_layout_time).invisible();

    }


    private void configureWheel() {

        seekArc.setRainbowColorsFullMode(true);
        seekArc.setJoinPoints(true);

        int stepsCount;

        if (steps!=null) {

            // Configurar la WHEEL
            stepsCount = steps.size();

            // Los pasos son menores a 50
            if (stepsCount<DEFAULT_WHEEL_STEPS){
                seekArc.setTotalMax(stepsCount);
                seekArc.setMax(stepsCount);
            }
            else{

                // Arcs of 50 to 66 steps keep one position per step, since 66 + 33 = 99 stays
                // under 100 and 67 + 33.5 = 100.5 does not. From 67 steps on, the arc is capped at
                // 50 positions while totalMax keeps the full count, e.g. 80 steps give max 50 and
                // totalMax 80.
                if (stepsCount+stepsCount*0.5 < 100)
                {
                    seekArc.setTotalMax(stepsCount);
                    seekArc.setMax(stepsCount);
                }
                else{

                    seekArc.setTotalMax(stepsCount);
                    seekArc.setMax(DEFAULT_WHEEL_STEPS);
                }
            }

        }

        // Configuro el step en la WHEEL
        seekArc.setTotalProgress(selectedStep + 1);


    }

    /**
     * Al llegar a un step los cuales se configura en la wheel,
     * se lanza un evento de vibracion y sonido en el movil.
     */
    private void playWheelVibrationSound(){

        try {
            // FLAG_IGNORE_GLOBAL_SETTING makes the vibration fire even when system haptic feedback
            // is turned off.
            seekArc.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

            ParkingWheelSoundManager.playSound();
        }
        catch(Exception e){

        }

    }

    /**
     * Actualiza el boton CONFIRMAR.
     * @param total Precio a cobrar.
     */
    private void updateConfirmButton(int total) {

        // Moneda del usuario
        UserInfo userData = UserModel.single().getUserInfo();
        // It starts as an empty string so equals() does not fail when there is no user info.
        String currencyExtract = "";
        if (userData!=null)
            currencyExtract = userData.getCurrency();

        // currency values
        String totalCurrency;
        // The total is always formatted in the city currency, whichever branch runs.
        if (currencyExtract.equals(cityCurrency))
            totalCurrency = UiUtils.formatMoney(total, cityCurrency);
        else{

            totalCurrency = UiUtils.formatMoney(total, cityCurrency);
        }

        // total
        aq.id(R.id.textview_total_circle).text(totalCurrency);

        // Si es afecturable como StarSTop, destacar otros mensajes
        if (tariffBehaviour == Enums.eTariffBehaviour.StartStopHybrid.getValue())
            aq.id(R.id.button_text).text(getString(R.string.park_extend_time));
        else
            aq.id(R.id.button_text).text(String.format(mConfirmButtonText, totalCurrency));

        // A selectable step makes the confirm button usable again, reversing clearStep.
        aq.id(R.id.btn_confirm).visible();
        aq.id(R.id.btn_confirm).enabled(true);
        aq.id(R.id.linear_layout_time_wheel_start_help).invisible();
        aq.id(R.id.linear_layout_time).visible();
    }


    /**
     * Verificar que el usuario tenga como operar pagamento.
     */
    private boolean userHasHowToPayStep(Step step)
    {
        // Verificar si se trata de gratis
        boolean result = step.getTotal()==0;

        // No se tiene verificada la condicion como gratis
        if (!result){
            UserInfo user = UserModel.single().getUserInfo();
            // With no user info, or a subscription type that is neither prepayment nor
            // per-transaction, a paid step never passes.
            if (user!=null){

                UserDataCommon data = user.getUserData();
                boolean userWithNoCreditCard = data.userWithoutPaymentMethod();
                int subscriptionType = data.getSuscriptionType();
                int balance = user.getBalance();

                if (subscriptionType == Enums.eSubscriptionType.Prepayment.getValue()) {

                    // Cumple siempre que el balance cubra el total
                    result = (balance >= step.getTotal());
                }
                // Por transaccion, si hay al menos un metodo de pago
                // o el balance cubre el total.
                else if (subscriptionType == Enums.eSubscriptionType.Pertransaction.getValue()) {
                    // userWithNoCreditCard == false means a payment method exists, which is enough
                    // even with a low balance.
                    result = (balance >= step.getTotal()) || userWithNoCreditCard == false;
                }
            }
        }
        return result;
    }


}
