package com.telvero.privatelib.api.model;

/**
 * Plain account holder with no serialization annotations. Numeric fields are boxed Integers, so an
 * unset value is null rather than 0 and must be checked before unboxing.
 */
public class UserAccount {

  public String licensePlate;
  public String cellNumber;
  public String email;
  public String userName;
  public String password;
  public String conditionsOfUseUrl;
  public String legalTermsUrl;
  public String legalTermsVersion;


  public Integer ccchargedquantity; //  Pregunta por el saldo actual en la tarjeta de crédito del usuario indicado al autenticarse
  public Integer _autrecharge; // Valor a recargar al producirse la recarga automática (en céntimos)
  public Integer _autamo; // Nivel de saldo (en céntimos) con el que se realizará la recarga automática
  public Integer _autbelow; // Recarga automática no permitida si el saldo actual del usuario supera la cantidad indicada en este parámetro
  public String _currency; // Indica el tipo de moneda que se aplica a las tarifas (p.ej. EUR, USD, MXN…)
  public Integer paymeth; // Método de pago definido para el usuario
  public Integer subscriptionType;
  public String signup_guid;

  public Integer country;
  public Integer RefundMoney;

}
