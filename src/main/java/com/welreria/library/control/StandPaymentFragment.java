package com.welreria.library.control;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.Location;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.QRUtils;
import com.telvero.utilslib.TextUtils;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.StandPayment;
import com.welreria.library.utils.FontManager;

import org.joda.time.DateTime;

public class StandPaymentFragment extends BaseFragment {
	private final static String TAG = StandPaymentFragment.class.getSimpleName();
	private AQuery aq;
	
	private int blockingId = 0;
	private DateTime blockUTCDate;
	private String selectedPlate = "";
	
	private Location location;
	
	public StandPaymentFragment() {
		
		blockingId = 0;
		
	}

	public StandPaymentFragment(int blockingId, DateTime blockUTCDate, String plate, Location location) {

		this.location = location;
		this.blockingId = blockingId;
		this.blockUTCDate = blockUTCDate;
		this.selectedPlate = plate;
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_stand_pay, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		
		//Botones
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.imageViewQR).clicked(onClickListener);
		aq.id(R.id.imageViewQRZoom).clicked(onClickListener);
		
		aq.id(R.id.imageViewQRZoomContainer).gone();

		
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.StandPayment.getName());
		
		userAccount = UserModel.single().getUserInfo();
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		loadInitialData();
		
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			if (v.getId() == R.id.btn_back) {
				FragmentsSwitcher switcher = (FragmentsSwitcher)getActivity();
				switcher.back();
			}
			else if (v.getId() == R.id.btn_menu) {
				FragmentsSwitcher switcher = (FragmentsSwitcher)getActivity();
				switcher.gotoHome();
			}
			else if (v.getId() == R.id.imageViewQR) {
				
				zoom(true);
			
			}
			else if (v.getId() == R.id.imageViewQRZoom) {
				zoom(false);
				
			}
			
		}
	};
	
	private void zoom(boolean on) {
		
		if (on) aq.id(R.id.imageViewQRZoomContainer).visible();
		else aq.id(R.id.imageViewQRZoomContainer).gone();
	}
	
	
	//Info del usuario que vamos a necesitar durante todo el flujo
	private UserInfo userAccount;
	
	private void loadInitialData() {
		
		aq.id(R.id.textViewPlate).text(getString(R.string.ustandpay_plate) + ": " + selectedPlate);
		
		aq.id(R.id.imageViewQR).gone();
		aq.id(R.id.progressBarQR).visible();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				String qr = getQRString();
				String hash = calculateHash(qr);
				final String encryptedCode = encrypt(qr, hash);
				
				final Bitmap bitmap = QRUtils.generateQrCode(encryptedCode);
				
				Activity context = getActivity();
				if (context == null || !isAdded()) return;
				
				//Guardar la info en la BD
				if (blockingId == 0) {
					
					String latitude = (location != null) ? location.latitude : null;
					String longitude = (location != null) ? location.longtitude : null;
					
					//Vamos a insertar el encryptedCode
					try {
						
						StandPayment pay = new StandPayment(encryptedCode, latitude, longitude);
						OpenDatabaseHelper.getHelper(getActivity()).getStandPaymentDAO().create(pay);
					} catch (Exception e) {
						com.telvero.utilslib.Log.d(TAG, android.util.Log.getStackTraceString(e));
					}
				}
				
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						aq.id(R.id.imageViewQR).image(bitmap);
						aq.id(R.id.imageViewQRZoom).image(bitmap);
						
						aq.id(R.id.imageViewQR).visible();
						aq.id(R.id.progressBarQR).gone();
					}
				});
			}
		}).start();
		

	}
	
	
	private String getQRString() {
		
		StringBuilder builder = new StringBuilder();
		
		//Id de la ciudad
		builder.append(TextUtils.getStringLeftPadded(userAccount.getCityId(), "0", 10));
		
		//Matricula de vehiculo
		builder.append(TextUtils.getStringLeftPadded(selectedPlate, " ", 15));
		
		//UTC Time
		if(blockUTCDate == null){
			builder.append(DateTimeUtils.getPlainCurrentUTCDate());
		}
		else {
			builder.append(DateTimeUtils.getPlainDate(blockUTCDate));
		}
		
		//Id del usuario
		builder.append(TextUtils.getStringLeftPadded(userAccount.getUserUniqueId(), "0", 15));
		
		//Saldo Actual
		builder.append(TextUtils.getStringLeftPadded(userAccount.getBalance(), "0", 10));
		
		//Moneda saldo actual
		builder.append(TextUtils.getStringLeftPadded(userAccount.getBalanceCurrency(), "0", 5));
		
		//Fecha del saldo
		builder.append(userAccount.getBalanceTimeStamp());
		
		//Saldo medio
		builder.append(TextUtils.getStringLeftPadded(userAccount.getBalanceAverage(), "0", 10));
		
		//Modo de pago
		builder.append(String.valueOf(userAccount.getPaymentMode()));
		
		//Estado de pago
		builder.append(String.valueOf(userAccount.getPaymentStatus()));
		
		//Balance Due
		builder.append(TextUtils.getStringLeftPadded(userAccount.getPaymentBalanceDue(), "0", 10));
		
		//Imei del telefono
		builder.append(IntegraApp.getImei());
		
		//Mac Address de WiFi
		builder.append(IntegraApp.getWifiMac().replace(":", ""));
		
		builder.append("1");
		
		//Id del bloqueo
		builder.append(TextUtils.getStringLeftPadded(blockingId, "0", 18));
		
		//minutos de validez del QR antes de su expiracion
		int expirationMinutes = 120;
		builder.append(TextUtils.getStringLeftPadded(expirationMinutes, "0", 5));
		
		//siempre ceros rellenar y terminar info...
		builder.append(TextUtils.getStringLeftPadded(0, "0", 87));
		
	
		return builder.toString();
	}
	
	
	private String calculateHash(String qr) {
		
		return AuthenticationHash.generate(qr, C.QR_HASH_KEY);
		
	}
	
	//Intercala los bytes del hash en la cadena quick pay y rota el resultado
	private String encrypt(String quickPayString, String hashString) {
		
		byte[] quickPayChunk = quickPayString.getBytes();
		byte[] hashChunck = hashString.getBytes();
		
		int totalLength = quickPayChunk.length + hashChunck.length;
		
		int chunkCount = 8;
		int numberCount = 0;
		
		
		byte[] result = new byte[totalLength];
		
		//Obtenere 8 bytes seguidos de la cadena quick pay
		//y luego un byte del hash, repetir el ciclo hasta que los bytes de la cadena hash se acaben
		int indexQP = 0;
		int indexResult = 0;
		int indexHash = 0;
		
		while (indexQP < quickPayChunk.length) {
			
			//Copia el byte de la cadena quick pay
			result[indexResult] = quickPayChunk[indexQP];
			indexResult ++;
			numberCount ++;
			
			//Despues de capturar 8 bytes se agrega un byte del hash
			if (indexHash < hashString.length() && numberCount == chunkCount) {
				
				result[indexResult] = hashChunck[indexHash];
				indexHash ++;
				indexResult ++;
				numberCount = 0;
			}
			
			indexQP ++;
		}
		
		//Terminó el ciclo pero me falta saber si no me quedaron bytes sin procesar
		if (indexHash < hashString.length()) {
			result[indexResult] = hashChunck[indexHash];
		}
		
		
		//rotación: el segundo byte pasa a ser el primero y el primero va al final
		byte[] rotationCharacters = new byte[result.length];
		System.arraycopy(result, 1, rotationCharacters, 0, result.length - 1);
		rotationCharacters[result.length - 1] = result[0];
		
		return new String(rotationCharacters);
	}
	
}
