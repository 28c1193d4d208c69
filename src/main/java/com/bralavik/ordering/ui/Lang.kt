/*
 * Supplies every user-facing text in the ordering app in Spanish or Chinese, picking the language
 * on each call from the saved preference. Each function takes an AppPrefs and asks isEs, so a
 * language change in the preferences shows up the next time any text is requested, with nothing
 * cached. The only exception is orderStamp, which builds the same text in either language.
 */
package com.bralavik.ordering.ui

import com.bralavik.ordering.data.AppPrefs
import java.util.Locale

object Lang {
    const val ZH = "zh"
    const val ES = "es"

    /**
     * The match is exact: only a stored value equal to "es" selects Spanish, and any other value,
     * such as "zh", "ES" or "es-ES", falls through to the Chinese branch of every function below.
     */
    fun isEs(prefs: AppPrefs): Boolean {
        return prefs.language() == ES
    }

    /**
     * Every one-line function here follows the same two-way pattern, so adding a text means
     * supplying both the Spanish and the Chinese literal.
     */
    fun appName(prefs: AppPrefs): String = if (isEs(prefs)) "DemoPOS Pedido" else "DemoPOS 点餐"
    fun login(prefs: AppPrefs): String = if (isEs(prefs)) "Entrar" else "登录"
    fun password(prefs: AppPrefs): String = if (isEs(prefs)) "Contraseña" else "密码"
    fun rememberPassword(prefs: AppPrefs): String = if (isEs(prefs)) "Recordar contraseña" else "记住密码"
    fun chooseUserFirst(prefs: AppPrefs): String = if (isEs(prefs)) "Primero elige un usuario" else "请先选择用户"
    fun enterPassword(prefs: AppPrefs): String = if (isEs(prefs)) "Introduce la contraseña" else "请输入密码"
    fun loggingIn(prefs: AppPrefs): String = if (isEs(prefs)) "Iniciando sesión..." else "登录中..."
    fun noUsers(prefs: AppPrefs): String = if (isEs(prefs)) "No se encontraron usuarios" else "没有读取到可用用户"
    fun deskHall(prefs: AppPrefs): String = if (isEs(prefs)) "Sala de mesas" else "桌台大厅"
    fun noDesk(prefs: AppPrefs): String = if (isEs(prefs)) "No hay mesas" else "暂无桌台"
    fun all(prefs: AppPrefs): String = if (isEs(prefs)) "Todo" else "全部"
    fun logout(prefs: AppPrefs): String = if (isEs(prefs)) "Salir" else "退出"
    fun emptyDesk(prefs: AppPrefs): String = if (isEs(prefs)) "Libre" else "空桌"
    /**
     * The desk number is inserted as given, with no padding or trimming, so "12" becomes "Mesa:
     * 12" or "桌台: 12".
     */
    fun deskTitle(prefs: AppPrefs, deskNo: String): String = if (isEs(prefs)) "Mesa: $deskNo" else "桌台: $deskNo"
    fun ordered(prefs: AppPrefs): String = if (isEs(prefs)) "Pedidos" else "已点"
    fun back(prefs: AppPrefs): String = if (isEs(prefs)) "Volver" else "返回"
    fun noProductInCategory(prefs: AppPrefs): String = if (isEs(prefs)) "No hay productos en esta categoría" else "当前分类暂无菜品"
    /**
     * The tag begins with two spaces, so it can be appended straight after a product name and
     * still stay separated from it.
     */
    fun needRemarkTag(prefs: AppPrefs): String = if (isEs(prefs)) "  [sabor]" else "  [做法]"
    fun addedPending(prefs: AppPrefs, name: String): String = if (isEs(prefs)) "Añadido al carrito" else "已加入购物车"
    fun selectCondiment(prefs: AppPrefs): String = if (isEs(prefs)) "Elegir condimentos" else "选择调味品"
    fun cancel(prefs: AppPrefs): String = if (isEs(prefs)) "Cancelar" else "取消"
    fun confirm(prefs: AppPrefs): String = if (isEs(prefs)) "Aceptar" else "确定"
    fun cartTitle(prefs: AppPrefs, deskNo: String): String = if (isEs(prefs)) "Carrito actual - Mesa $deskNo" else "当前购物车 - 桌台 $deskNo"
    fun sendKitchen(prefs: AppPrefs): String = if (isEs(prefs)) "Enviar cocina" else "送厨"
    fun confirmSendKitchenTitle(prefs: AppPrefs): String = if (isEs(prefs)) "Confirmar envío" else "确认送厨"
    fun confirmSendKitchenMsg(prefs: AppPrefs): String = if (isEs(prefs)) "¿Enviar los platos pendientes a cocina?" else "确认把当前未送厨菜品送到厨房？"
    fun sendSuccess(prefs: AppPrefs): String = if (isEs(prefs)) "Enviado a cocina" else "送厨成功"
    /**
     * Locale.US fixes a dot as the decimal separator whatever the device locale is, and "%.2f"
     * rounds to two places, so 12.5 becomes "Total: €12.50" rather than "12,50".
     */
    fun cartTotal(prefs: AppPrefs, total: Double): String = if (isEs(prefs)) "Total: €${String.format(Locale.US, "%.2f", total)}" else "合计: €${String.format(Locale.US, "%.2f", total)}"
    fun pendingHeader(prefs: AppPrefs): String = if (isEs(prefs)) "--- Pendiente en móvil ---" else "--- 手机未送厨 ---"
    fun sentHeader(prefs: AppPrefs): String = ""
    fun pendingTag(prefs: AppPrefs): String = if (isEs(prefs)) "[Pendiente]" else "[未送厨]"
    fun sentTag(prefs: AppPrefs, sent: Boolean): String = ""
    /**
     * The leading newline makes the condiment text start on its own line when it is joined to the
     * item text before it.
     */
    fun condimentLabel(prefs: AppPrefs): String = if (isEs(prefs)) "\nSabor: " else "\n做法: "
    fun cannotEditSent(prefs: AppPrefs): String = if (isEs(prefs)) "Los platos impresos no se pueden modificar" else "已送厨菜品不能修改"
    /**
     * The three actions sit in the same positions in both languages: index 0 changes the quantity,
     * 1 adds or changes the condiment and 2 deletes. Code that works from the chosen index
     * therefore behaves the same whichever language is active.
     */
    fun modifyActions(prefs: AppPrefs): Array<String> = if (isEs(prefs)) arrayOf("Cambiar cantidad", "Añadir/cambiar sabor", "Eliminar") else arrayOf("修改数量", "添加/修改调味品", "删除菜品")
    fun editQuantityTitle(prefs: AppPrefs): String = if (isEs(prefs)) "Cambiar cantidad" else "修改数量"
    fun editQuantityHint(prefs: AppPrefs): String = if (isEs(prefs)) "Introduce la cantidad" else "请输入数量"
    fun invalidQuantity(prefs: AppPrefs): String = if (isEs(prefs)) "Cantidad no válida" else "数量无效"
    fun deleteConfirmTitle(prefs: AppPrefs): String = if (isEs(prefs)) "Confirmar borrado" else "确认删除"
    fun deleteConfirmMsg(prefs: AppPrefs, name: String): String = if (isEs(prefs)) "¿Eliminar $name?" else "确认删除 $name？"
    fun deleteAction(prefs: AppPrefs): String = if (isEs(prefs)) "Eliminar" else "删除"
    fun settingsTitle(prefs: AppPrefs): String = if (isEs(prefs)) "Configuración del servidor" else "服务器设置"
    fun hostHint(prefs: AppPrefs): String = if (isEs(prefs)) "Servidor, ej. 192.168.1.200,1433" else "服务器地址，如 192.168.1.200,1433"
    fun dbHint(prefs: AppPrefs): String = if (isEs(prefs)) "Base de datos" else "数据库名"
    fun userHint(prefs: AppPrefs): String = if (isEs(prefs)) "Usuario" else "用户名"
    fun testConnection(prefs: AppPrefs): String = if (isEs(prefs)) "Probar conexión" else "测试连接"
    fun save(prefs: AppPrefs): String = if (isEs(prefs)) "Guardar" else "保存"
    fun testing(prefs: AppPrefs): String = if (isEs(prefs)) "Probando..." else "测试中..."
    fun connectionFailed(prefs: AppPrefs): String = if (isEs(prefs)) "Conexión fallida" else "连接失败"
    fun dbSettingsGroup(prefs: AppPrefs): String = if (isEs(prefs)) "Configuración de base de datos" else "数据库设置"
    fun otherSettingsGroup(prefs: AppPrefs): String = if (isEs(prefs)) "Otros ajustes" else "其他设置"

    fun showProductIdLabel(prefs: AppPrefs): String = if (isEs(prefs)) "Mostrar ID del producto (solo pedido)" else "显示菜品ID（针对点餐页生效）"
    fun showName1Label(prefs: AppPrefs): String = if (isEs(prefs)) "Mostrar nombre 1" else "显示名称1"
    fun showName2Label(prefs: AppPrefs): String = if (isEs(prefs)) "Mostrar nombre 2" else "显示名称2"
    fun loginFooter(prefs: AppPrefs): String = if (isEs(prefs)) "DemoPOS RESTAURANTE ©" else "DemoPOS示例软件 ©"

    fun transferDesk(prefs: AppPrefs): String = if (isEs(prefs)) "Cambiar mesa" else "转台"
    fun searchHint(prefs: AppPrefs): String = if (isEs(prefs)) "Buscar código / nombre / nombre2" else "搜索编码/名称/名称2"
    fun noEmptyDeskForTransfer(prefs: AppPrefs): String = if (isEs(prefs)) "No hay mesas libres" else "没有可转的空桌"
    fun transferSuccess(prefs: AppPrefs, deskNo: String): String = if (isEs(prefs)) "Cambiado a mesa $deskNo" else "已转到桌台 $deskNo"
    fun transferFailed(prefs: AppPrefs): String = if (isEs(prefs)) "No se pudo cambiar de mesa" else "转台失败"

    fun printerSettingsGroup(prefs: AppPrefs): String = if (isEs(prefs)) "Impresora de presupuesto" else "预算单打印机"
    fun printerTypeLabel(prefs: AppPrefs): String = if (isEs(prefs)) "Tipo de impresora" else "打印机类型"
    /**
     * One address field serves both printer types, so this hint covers both forms: an IP address
     * for a LAN printer or a MAC address for a Bluetooth printer.
     */
    fun printerAddressHint(prefs: AppPrefs): String = if (isEs(prefs)) "IP LAN o MAC Bluetooth" else "LAN填IP，蓝牙填MAC地址"
    fun printerPaperWidthLabel(prefs: AppPrefs): String = if (isEs(prefs)) "Papel" else "纸宽"
    fun printerTypeNone(prefs: AppPrefs): String = if (isEs(prefs)) "No configurada" else "未设置"
    /**
     * "LAN" is the same in both languages, so prefs is never read here.
     */
    fun printerTypeLan(prefs: AppPrefs): String = "LAN"
    fun printerTypeBluetooth(prefs: AppPrefs): String = if (isEs(prefs)) "Bluetooth" else "蓝牙"
    fun printerLanHint(prefs: AppPrefs): String = if (isEs(prefs)) "Introduzca la IP de la impresora LAN" else "请输入LAN打印机IP"
    fun printerBluetoothChoose(prefs: AppPrefs): String = if (isEs(prefs)) "Elegir impresora Bluetooth" else "选择蓝牙打印机"
    /**
     * The given text is shown unchanged after the label, so it can be a device name, an address or
     * both.
     */
    fun printerBluetoothSelected(prefs: AppPrefs, text: String): String = if (isEs(prefs)) "Bluetooth actual: $text" else "当前蓝牙打印机: $text"
    fun printerBluetoothNotSelected(prefs: AppPrefs): String = if (isEs(prefs)) "No se ha elegido ninguna impresora Bluetooth" else "尚未选择蓝牙打印机"
    fun printerBluetoothNeedPaired(prefs: AppPrefs): String = if (isEs(prefs)) "Empareja primero la impresora en Bluetooth del sistema" else "请先在系统蓝牙里配对打印机"
    fun printBudget(prefs: AppPrefs): String = if (isEs(prefs)) "Imprimir" else "打印"
    fun printingBudget(prefs: AppPrefs): String = if (isEs(prefs)) "Imprimiendo presupuesto..." else "正在打印预算单..."
    fun budgetPrintDone(prefs: AppPrefs): String = if (isEs(prefs)) "Presupuesto enviado a impresora" else "预算单已发送到打印机"
    fun budgetPrinterNotSet(prefs: AppPrefs): String = if (isEs(prefs)) "Configura primero la impresora de presupuesto" else "请先设置预算单打印机"
    /**
     * The failure message is appended after the colon unchanged and untranslated, so for "timeout"
     * the result is "Error al imprimir: timeout" or "打印失败: timeout".
     */
    fun budgetPrintFailed(prefs: AppPrefs, msg: String): String = if (isEs(prefs)) "Error al imprimir: $msg" else "打印失败: $msg"
    fun budgetTitle(prefs: AppPrefs): String = if (isEs(prefs)) "FACTURA PROFORMA" else "预算单"
    fun budgetNothingToPrint(prefs: AppPrefs): String = if (isEs(prefs)) "No hay platos para imprimir" else "当前没有可打印菜品"
    fun requestBluetoothPermission(prefs: AppPrefs): String = if (isEs(prefs)) "Se necesita permiso Bluetooth" else "需要蓝牙权限"

    /**
     * This is the only function that takes no AppPrefs, so its output is identical in both
     * languages.
     */
    fun orderStamp(camarero: String?, timeText: String?): String {
        // A null, empty or whitespace-only waiter name is replaced by "Admin", and a missing or
        // blank time is replaced by "--:--" on the next line. For example, (null, "12:30") gives
        // "----Admin 12:30----" and ("Ana", "  ") gives "----Ana --:------".
        val waiter = camarero?.takeIf { it.isNotBlank() } ?: "Admin"
        val time = timeText?.takeIf { it.isNotBlank() } ?: "--:--"
        return "----$waiter $time----"
    }

    fun activationTitle(prefs: AppPrefs): String = if (isEs(prefs)) "Activación del dispositivo" else "设备激活"
    fun activationDesc(prefs: AppPrefs): String = if (isEs(prefs)) "En el primer arranque, activa el equipo en línea" else "首次启动请先在线激活"
    fun deviceIdLabel(prefs: AppPrefs): String = if (isEs(prefs)) "ID del dispositivo" else "设备ID"
    fun onlineActivate(prefs: AppPrefs): String = if (isEs(prefs)) "Activar en línea" else "在线激活"
    fun activationHint(prefs: AppPrefs): String = ""
    fun checkingLicense(prefs: AppPrefs): String = if (isEs(prefs)) "Comprobando licencia..." else "检查注册状态中..."
    fun activating(prefs: AppPrefs): String = if (isEs(prefs)) "Activando..." else "正在在线激活..."
    fun activationFailed(prefs: AppPrefs): String = if (isEs(prefs)) "No se pudo conectar con el servidor" else "连接服务器失败"
    fun activationOk(prefs: AppPrefs): String = if (isEs(prefs)) "Dispositivo activado" else "设备已注册，正在进入系统"
    fun unregisteredHint(prefs: AppPrefs): String = if (isEs(prefs)) "El dispositivo aún no está registrado" else "设备未注册，请联系后台开通"
    fun blockedHint(prefs: AppPrefs): String = if (isEs(prefs)) "Este dispositivo ha sido bloqueado" else "该设备已被禁止使用"

    fun comboNoGroup(prefs: AppPrefs): String = if (isEs(prefs)) "Este menú aún no tiene categorías configuradas" else "当前套餐还没有设置分类"
    fun comboSelectContent(prefs: AppPrefs): String = if (isEs(prefs)) "Seleccionar contenido del menú" else "选择套餐内容"
    fun comboSelectQty(prefs: AppPrefs): String = if (isEs(prefs)) "Cantidad seleccionable:" else "可选数量："
    /**
     * The count is inserted as given and is not checked here, so a count of 3 reads "最多只能选择 3 项"
     * in Chinese.
     */
    fun comboMaxSelect(prefs: AppPrefs, count: Int): String = if (isEs(prefs)) "Solo puede seleccionar como máximo $count productos" else "最多只能选择 $count 项"
    /**
     * The group name comes first, followed by the allowed range written as min-max, so ("Bebidas",
     * 1, 2) gives "Bebidas debe seleccionar 1-2 productos". When min equals max, the range still
     * prints both numbers, for instance "2-2".
     */
    fun comboNeedSelect(prefs: AppPrefs, group: String, min: Int, max: Int): String = if (isEs(prefs)) "$group debe seleccionar $min-$max productos" else "$group 需要选择 $min-$max 项"
    fun customCondimentHint(prefs: AppPrefs): String = if (isEs(prefs)) "Condimento personalizado" else "自定义调味品"

}
