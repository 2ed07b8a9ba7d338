/*
 * Validator whose validate adds no messages, so every entity passes it.
 */
package kd.imsc.dmw.plugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class DmwSaveTplValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
