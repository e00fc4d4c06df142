package com.zalroria.boomerang.models.meta;

import com.zalroria.boomerang.enums.bookable.AdvanceOptionType;

/**
 * A row of the advanced options screen: the option, its title (value) and how its current
 * setting reads (selectedValue), such as "30 minutes before".
 */
public class AdvanceBookableMeta {

    public AdvanceOptionType type;
    public String value;
    public String selectedValue = "";

    public AdvanceBookableMeta(AdvanceOptionType type, String value) {
        this.type = type;
        this.value = value;
    }
}
