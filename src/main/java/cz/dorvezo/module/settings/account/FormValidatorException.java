package cz.dorvezo.module.settings.account;

/**
 * Raised by a settings form element whose value does not pass validation.
 */
public class FormValidatorException extends Exception {

    private static final long serialVersionUID = 4012863617350147729L;
}
