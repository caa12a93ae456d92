/*
 * Stand-in for the date-time picker library, which no registry serves. See TimePickerDialog.
 */
package com.jzxiang.pickerview.data;

/**
 * What the picker asks for; ALL is date and time.
 */
public enum Type {
    ALL
}
