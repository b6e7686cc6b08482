/* Stand-in for the MOGA pad SDK's service interface; ControllerHelper uses its name as an action. */
package com.bda.controller;

public interface IControllerService
{
}
