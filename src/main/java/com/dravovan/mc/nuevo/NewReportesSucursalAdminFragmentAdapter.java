package com.dravovan.mc.nuevo;

/**
 * Declares no fields or methods.
 */
public class NewReportesSucursalAdminFragmentAdapter {
}
