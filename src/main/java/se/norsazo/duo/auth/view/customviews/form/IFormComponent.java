package se.norsazo.duo.auth.view.customviews.form;

import se.norsazo.duo.auth.view.customviews.form.Validator.IValidator;

/**
 * IFormComponent
 * The Interface used by Form Components to
 * implement self validation, enabling stuff like
 * Form managment ( which would validate the entire Form by knowing
 * all the Auth Form components that it has ) , and also
 * can return if the Valid data was entered
 */

public interface IFormComponent {

    // Validation
    boolean validate();
    /**
     * The validator passed here is the one the no-argument validate() applies to this component's
     * text.
     */
    void setValidator(IValidator validator);

    // Type
    int getType();

    // Text data
    String getText();
    /**
     * This pairs with getText(), which is what the form reads back once validation passes.
     */
    void setText(String data);
}
