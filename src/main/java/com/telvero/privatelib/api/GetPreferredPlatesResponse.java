package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserDataCommon;

import java.util.List;

/**
 * Resultado:
 * <respuesta<br/>
 * response
 * <ns1:r>xx</ns1:r>
 * <prefplates>
 * <np>platenumber</np
 * <lock>locked</lock>
 * <nt></nt>
 * <id>idplate</id>
 * <default>isDefault</default>
 * <icon>iconId</icon>
 * <labelicon>iconLabel</labelicon>
 * <em>enableeMethodId</em>
 * <emi>enableMethodIdLabel</emi>
 * </prefplates>
 *
 * <b>response</b>  contiene la respuesta a la petición.
 *
 * <b>ns1:r</b> contiene el resultado de la petición.
 *
 * <b>prefplates</b>  Container las matrículas guardadas como preferidas.
 *
 *
 * <b>np</b> indica el número de matrícula.
 *
 * <b>lock</b> indica si es editable = 0 o no = 1.
 *
 *
 * <b>nt</b> campo vacío apto para introducir texto .
 *
 * <b>id</b> identificador de la matrícula.
 *
 * <b>default</b> indica si es la matrícula activa, le asigna 0 a las perdedoras y el 1 a la ganadora.
 *
 * <b>icon</b> icono, solo utilizado en company
 *
 * <b>labelicon</b> describe en función del idioma el icono, solo utilizado en company
 *
 * <b>em</b> modo de habilitación del método utilizado para pagar, el cual viene por defecto y se podrá cambiar en el cliente.
 *
 * <b>emi</b> descripcion tipo de pago.
 */
public class GetPreferredPlatesResponse {

    @SerializedName("r")
    public int result;

    /**
     * Read straight into UserDataCommon.PreferredPlate, so that class's serialized names must
     * match the elements listed above. A missing prefplates leaves the list null, not empty.
     */
    @SerializedName("prefplates")
    public List<UserDataCommon.PreferredPlate> preferredPlates;
}
