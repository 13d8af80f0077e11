/*
 * Builds a payment-method dialog entirely in code and reports the user's choice through a
 * listener. The three public entry points all call showPaymentDialog, which has createMainLayout
 * and its helpers build the view tree, wraps it in an AlertDialog and then wires clicks in
 * setupClickListeners. The builders and the wiring share string tags such as "payment_group",
 * "wechat", "alipay", "direct_pay", "retry_pay" and "cancel", so the tree must be built before
 * handlers are attached. Each option row holds its own selection state in a hidden RadioButton.
 * updateSelection rewrites those radios and the row visuals by hand, and getSelectedPaymentMethod
 * reads them back when the pay button is pressed.
 */
package com.calveno.survivorio.andcn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Declares no fields, so every call builds a fresh view tree and nothing carries over from one
 * dialog to the next.
 */
public class PaymentMethodSelector {
    
    // 支付方式选择监听器接口
    public interface SmartPaymentListener {
        /**
         * Receives WeiXin.PAYMENT_CHANNEL or Alipay.PAYMENT_CHANNEL, taken from the checked row.
         * Each caller in this class checks that the value is non-null before calling.
         */
        void onPaymentMethodSelected(String paymentChannel);
        /**
         * Called when the dialog is cancelled (for example with the back key), when the cancel
         * button is pressed, or when building or showing the dialog throws.
         */
        void onPaymentCancelled();
    }
    
    // 保持向后兼容的接口
    @Deprecated
    public interface PaymentMethodListener {
        /**
         * Has the same shape as SmartPaymentListener. It is adapted to that interface in
         * showPaymentMethodDialog, so both are driven by the same dialog code.
         */
        void onPaymentMethodSelected(String paymentChannel);
        void onPaymentCancelled();
    }
    
    /**
     * 智能支付方式选择对话框
     * @param activity 当前Activity
     * @param availability 支付方式可用性
     * @param lastPurchaseMethod 上次购买方式
     * @param listener 选择监听器
     */
    public static void showSmartPaymentDialog(Activity activity, 
                                            GameActivity.PaymentAvailability availability,
                                            String lastPurchaseMethod,
                                            SmartPaymentListener listener) {
        // Normal mode shows no failure banner. Its primary button is tagged "direct_pay" and
        // labelled for paying at once.
        showPaymentDialog(activity, availability, lastPurchaseMethod, listener, false, null);
    }
    
    /**
     * 支付失败后显示重试对话框
     * @param activity 当前Activity
     * @param failureReason 失败原因
     * @param availability 支付方式可用性
     * @param lastPurchaseMethod 上次购买方式
     * @param listener 选择监听器
     */
    public static void showRetryPaymentDialog(Activity activity,
                                            String failureReason,
                                            GameActivity.PaymentAvailability availability,
                                            String lastPurchaseMethod,
                                            SmartPaymentListener listener) {
        // Retry mode colours the title icon differently and changes the texts. It shows
        // failureReason in a banner when the reason is non-null and tags the primary button
        // "retry_pay".
        showPaymentDialog(activity, availability, lastPurchaseMethod, listener, true, failureReason);
    }
    
    // 保持向后兼容的方法
    @Deprecated
    public static void showPaymentMethodDialog(Activity activity, PaymentMethodListener listener) {
        // Builds an availability object locally because this entry point takes none: Alipay is
        // always offered, and WeiXin is offered only when both WeiXin checks pass.
        GameActivity.PaymentAvailability availability = new GameActivity.PaymentAvailability();
        availability.alipayAvailable = true;
        availability.wechatAvailable = WeiXin.isWeChatInstalled() && WeiXin.isWeChatAppSupportAPI();
        
        // The adapter forwards both callbacks to the old listener without a null check, so
        // listener must be non-null on this path.
        SmartPaymentListener smartListener = new SmartPaymentListener() {
            @Override
            public void onPaymentMethodSelected(String paymentChannel) {
                listener.onPaymentMethodSelected(paymentChannel);
            }
            
            @Override
            public void onPaymentCancelled() {
                listener.onPaymentCancelled();
            }
        };
        
        // With an empty last method, hasValidLastMethod is false, so no row starts selected and
        // the user must tap one before paying.
        showPaymentDialog(activity, availability, "", smartListener, false, null);
    }
    
    /**
     * 显示支付对话框的核心方法
     */
    private static void showPaymentDialog(Activity activity, 
                                        GameActivity.PaymentAvailability availability,
                                        String lastPurchaseMethod,
                                        SmartPaymentListener listener,
                                        boolean isRetryMode,
                                        String failureReason) {
        // Any exception while building or showing the dialog is logged and reported as a
        // cancellation, so the caller still gets a callback.
        try {
            // 创建现代化的对话框布局
            LinearLayout mainLayout = createMainLayout(activity, availability, lastPurchaseMethod, isRetryMode, failureReason);
            
            // 创建自定义对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The custom view replaces the whole dialog content; no title or buttons are set on
            // the builder itself.
            builder.setView(mainLayout);
            
            AlertDialog dialog = builder.create();
            
            // 设置对话框窗口属性
            if (dialog.getWindow() != null) {
                // Makes the window background transparent so only the rounded white
                // GradientDrawable of mainLayout is visible, with no rectangular frame behind its
                // corners.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            
            // 设置点击事件
            setupClickListeners(mainLayout, dialog, availability, listener, isRetryMode);
            
            dialog.setCancelable(true);
            // This listener runs only when the dialog is cancelled. The button handlers call
            // dismiss(), which does not fire it, so a choice or a cancel-button press is not also
            // reported through this path.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onPaymentCancelled();
                    }
                }
            });
            
            dialog.show();
            
        } catch (Exception e) {
            // Logs under the same "ZKIO" tag as the rest of the class, so the whole dialog flow
            // can be followed with one log filter.
            Log.e("ZKIO", "Error showing payment dialog", e);
            if (listener != null) {
                listener.onPaymentCancelled();
            }
        }
    }
    
    /**
     * 创建主布局
     */
    private static LinearLayout createMainLayout(Context context, 
                                               GameActivity.PaymentAvailability availability,
                                               String lastPurchaseMethod,
                                               boolean isRetryMode,
                                               String failureReason) {
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding is 24dp at the sides, 20dp at the top and 16dp at the bottom, each converted to
        // pixels for the current screen density.
        mainLayout.setPadding(dp2px(context, 24), dp2px(context, 20), 
                             dp2px(context, 24), dp2px(context, 16));
        
        // 创建圆角背景
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp2px(context, 16));
        mainLayout.setBackground(background);
        // Elevation casts a shadow around the rounded card, shaped by the GradientDrawable set
        // just above.
        mainLayout.setElevation(dp2px(context, 8));
        
        // 标题区域
        LinearLayout titleSection = createTitleSection(context, isRetryMode);
        // The order of the addView calls sets the vertical order: title, optional failure banner,
        // section title, option group, buttons.
        mainLayout.addView(titleSection);
        
        // 如果是重试模式，显示失败原因
        if (isRetryMode && failureReason != null) {
            TextView failureReasonView = createFailureReasonView(context, failureReason);
            mainLayout.addView(failureReasonView);
        }
        
        // 支付方式选择区域
        TextView sectionTitle = createSectionTitle(context);
        mainLayout.addView(sectionTitle);
        
        // 支付方式列表
        RadioGroup paymentGroup = createPaymentGroup(context, availability, lastPurchaseMethod);
        mainLayout.addView(paymentGroup);
        
        // 按钮区域
        LinearLayout buttonLayout = createButtonLayout(context, isRetryMode);
        mainLayout.addView(buttonLayout);
        
        return mainLayout;
    }
    
    /**
     * 创建标题区域
     */
    private static LinearLayout createTitleSection(Context context, boolean isRetryMode) {
        LinearLayout titleSection = new LinearLayout(context);
        // Horizontal row holding a 32dp coloured circle on the left and a two-line text column on
        // the right.
        titleSection.setOrientation(LinearLayout.HORIZONTAL);
        titleSection.setPadding(0, 0, 0, dp2px(context, 12));
        titleSection.setGravity(Gravity.CENTER_VERTICAL);
        
        // 图标
        View icon = new View(context);
        GradientDrawable iconDrawable = new GradientDrawable();
        // Retry mode uses an orange circle and normal mode a green one, echoing the orange failure
        // banner.
        iconDrawable.setColor(isRetryMode ? Color.parseColor("#FF5722") : Color.parseColor("#4CAF50"));
        iconDrawable.setShape(GradientDrawable.OVAL);
        icon.setBackground(iconDrawable);
        
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
            dp2px(context, 32), dp2px(context, 32));
        iconParams.setMargins(0, 0, dp2px(context, 12), 0);
        icon.setLayoutParams(iconParams);
        
        // 添加图标
        titleSection.addView(icon);
        
        LinearLayout titleInfoLayout = new LinearLayout(context);
        titleInfoLayout.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 makes the text column take all the width left after the icon and
        // its 12dp right margin.
        titleInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        
        // 标题
        TextView titleText = new TextView(context);
        titleText.setText(isRetryMode ? "支付遇到问题" : "选择支付方式");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTextColor(Color.parseColor("#1A1A1A"));
        titleText.setPadding(0, 0, 0, dp2px(context, 2));
        titleInfoLayout.addView(titleText);
        
        // 副标题
        TextView subtitleText = new TextView(context);
        subtitleText.setText(isRetryMode ? "请尝试其他支付方式" : "请选择您偏好的支付方式");
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitleText.setTextColor(Color.parseColor("#666666"));
        titleInfoLayout.addView(subtitleText);
        
        titleSection.addView(titleInfoLayout);
        
        return titleSection;
    }
    
    /**
     * 创建分区标题
     */
    private static TextView createSectionTitle(Context context) {
        TextView sectionTitle = new TextView(context);
        sectionTitle.setText("支付方式");
        sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        sectionTitle.setTextColor(Color.parseColor("#333333"));
        sectionTitle.setPadding(dp2px(context, 4), 0, 0, dp2px(context, 12));
        return sectionTitle;
    }
    
    /**
     * 创建失败原因视图
     */
    private static TextView createFailureReasonView(Context context, String failureReason) {
        TextView reasonView = new TextView(context);
        // The prefix is added to whatever reason the caller passes; the text itself is shown
        // unchanged.
        reasonView.setText("💡 " + failureReason);
        reasonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        reasonView.setTextColor(Color.parseColor("#FF5722"));
        reasonView.setPadding(dp2px(context, 12), dp2px(context, 8), 
                             dp2px(context, 12), dp2px(context, 8));
        
        // 创建警告背景
        GradientDrawable warningBg = new GradientDrawable();
        warningBg.setColor(Color.parseColor("#FFF3E0"));
        // A light fill, a 1dp orange stroke and 8dp corners set the banner apart from the white
        // card.
        warningBg.setStroke(dp2px(context, 1), Color.parseColor("#FFB74D"));
        warningBg.setCornerRadius(dp2px(context, 8));
        reasonView.setBackground(warningBg);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp2px(context, 12));
        reasonView.setLayoutParams(params);
        
        return reasonView;
    }
    

    /**
     * 创建支付方式组
     */
    private static RadioGroup createPaymentGroup(Context context, 
                                                GameActivity.PaymentAvailability availability,
                                                String lastPurchaseMethod) {
        RadioGroup paymentGroup = new RadioGroup(context);
        paymentGroup.setOrientation(RadioGroup.VERTICAL);
        // setupClickListeners looks up this tag to attach row handlers and to read the selection.
        // Changing it here breaks both.
        paymentGroup.setTag("payment_group");
        
        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        groupParams.setMargins(0, 0, 0, dp2px(context, 16));
        paymentGroup.setLayoutParams(groupParams);
        
        // 确定智能默认方式（确保智能优先的逻辑）
        String smartDefault = "";
        // A last method counts only if it equals one channel constant and that channel is
        // available. For example, a WeiXin last method with wechatAvailable false gives false, so
        // nothing is preselected even when Alipay is offered.
        boolean hasValidLastMethod = !lastPurchaseMethod.isEmpty() && 
                                   ((WeiXin.PAYMENT_CHANNEL.equals(lastPurchaseMethod) && availability.wechatAvailable) ||
                                    (Alipay.PAYMENT_CHANNEL.equals(lastPurchaseMethod) && availability.alipayAvailable));
        
        // 智能优先逻辑：优先使用上次购买方式，不默认任何方式
        if (hasValidLastMethod) {
            // smartDefault stays empty unless the check above passes, so at most the matching row
            // starts selected.
            smartDefault = lastPurchaseMethod;
            Log.d("ZKIO", "Using last method as default: " + lastPurchaseMethod);
        } else {
            Log.d("ZKIO", "No valid last method, user will choose manually");
        }
        
        Log.d("ZKIO", "Last method: " + lastPurchaseMethod + ", Available: " + hasValidLastMethod + 
              ", Smart default: " + (smartDefault.isEmpty() ? "none" : smartDefault));
        
        // 微信支付选项
        if (availability.wechatAvailable) {
            LinearLayout wechatOption = createPaymentOption(
                context, "微信支付", "安全便捷的支付方式", "#07C160", 
                WeiXin.PAYMENT_CHANNEL.equals(smartDefault));
            // The rows are LinearLayouts, not RadioButtons, so the RadioGroup's own one-checked
            // rule does not apply. updateSelection enforces it by hand, using this tag to pick the
            // row colour and getSelectedPaymentMethod to map it to a channel.
            wechatOption.setTag("wechat");
            paymentGroup.addView(wechatOption);
        }
        
        // 支付宝支付选项
        if (availability.alipayAvailable) {
            LinearLayout alipayOption = createPaymentOption(
                context, "支付宝", "支持花呗分期付款", "#1677FF", 
                Alipay.PAYMENT_CHANNEL.equals(smartDefault));
            // Rows not tagged "wechat" are treated as Alipay by the colour choice in
            // updateSelection, so this tag must stay exactly "alipay" for getSelectedPaymentMethod
            // to return a channel.
            alipayOption.setTag("alipay");
            paymentGroup.addView(alipayOption);
        }
        
        return paymentGroup;
    }
    
    /**
     * 创建现代化的支付选项
     */
    private static LinearLayout createPaymentOption(Context context, String methodName, 
                                                   String description, String color, boolean isSelected) {
        // Children go in a fixed order: icon, text column, 20dp indicator, hidden radio.
        // updateSelectionIndicator and findRadioButton rely on the indicator's size and on the
        // radio being a direct child.
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setPadding(dp2px(context, 16), dp2px(context, 12), 
                           dp2px(context, 16), dp2px(context, 12));
        // The row itself is clickable; its click handler is attached later in setupClickListeners.
        container.setClickable(true);
        
        // 创建背景
        updateOptionBackground(context, container, color, isSelected);
        
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(0, 0, 0, dp2px(context, 10));
        container.setLayoutParams(containerParams);
        
        // 支付图标区域
        View iconView = createPaymentIcon(context, color, methodName);
        container.addView(iconView);
        
        // 文本信息区域
        LinearLayout textContainer = createPaymentText(context, methodName, description);
        container.addView(textContainer);
        
        // 选择指示器
        View selectionIndicator = createSelectionIndicator(context, color, isSelected);
        container.addView(selectionIndicator);
        
        // 隐藏的RadioButton用于记录选中状态
        RadioButton hiddenRadio = new RadioButton(context);
        hiddenRadio.setChecked(isSelected);
        // The tag comes from the display name, but lookups in this class find the radio with
        // instanceof and do not read this tag.
        hiddenRadio.setTag("radio_" + (methodName.contains("微信") ? "wechat" : "alipay"));
        // GONE keeps the radio out of the layout entirely; it only records whether this row is the
        // chosen one.
        hiddenRadio.setVisibility(View.GONE);
        container.addView(hiddenRadio);
        
        return container;
    }
    
    /**
     * 更新选项背景
     */
    private static void updateOptionBackground(Context context, LinearLayout container, 
                                              String color, boolean isSelected) {
        // A new drawable is built on every call, so a row can flip between states without
        // remembering its old background.
        GradientDrawable background = new GradientDrawable();
        if (isSelected) {
            // 选中状态：渐变背景 + 彩色边框
            background.setColors(new int[]{
                Color.parseColor("#FFFFFF"),
                adjustColorAlpha(Color.parseColor(color), 0.05f)
            });
            background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            background.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            // The selected row gets a 2dp stroke in its brand colour; an unselected row gets a 1dp
            // grey stroke.
            background.setStroke(dp2px(context, 2), Color.parseColor(color));
        } else {
            // 未选中状态：白色背景 + 灰色边框
            background.setColor(Color.WHITE);
            background.setStroke(dp2px(context, 1), Color.parseColor("#E0E0E0"));
        }
        background.setCornerRadius(dp2px(context, 12));
        container.setBackground(background);
        
        // 添加阴影效果
        if (isSelected) {
            // A selected row sits higher (4dp) than an unselected one (2dp), so it casts a deeper
            // shadow.
            container.setElevation(dp2px(context, 4));
        } else {
            container.setElevation(dp2px(context, 2));
        }
    }
    
    /**
     * 创建支付图标
     */
    private static View createPaymentIcon(Context context, String color, String methodName) {
        LinearLayout iconContainer = new LinearLayout(context);
        iconContainer.setOrientation(LinearLayout.VERTICAL);
        // The container stacks a 40dp coloured square and a one-character label. The label's
        // negative top padding pulls it back over the square.
        iconContainer.setGravity(Gravity.CENTER);
        
        // 创建圆角图标背景
        View iconBackground = new View(context);
        GradientDrawable iconDrawable = new GradientDrawable();
        iconDrawable.setColor(Color.parseColor(color));
        iconDrawable.setCornerRadius(dp2px(context, 8));
        iconBackground.setBackground(iconDrawable);
        
        LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(
            dp2px(context, 40), dp2px(context, 40));
        iconBackground.setLayoutParams(bgParams);
        iconContainer.addView(iconBackground);
        
        // 添加图标文字
        TextView iconText = new TextView(context);
        // Rows whose name contains the WeiXin display text get "微"; every other row gets "支".
        iconText.setText(methodName.contains("微信") ? "微" : "支");
        iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        iconText.setTextColor(Color.WHITE);
        iconText.setGravity(Gravity.CENTER);
        // dp2px gives a negative pixel value here. At density 2, -32 × 2 + 0.5 = -63.5, which the
        // int cast truncates to -63.
        iconText.setPadding(0, dp2px(context, -32), 0, 0); // 负值使文字覆盖在背景上
        iconContainer.addView(iconText);
        
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_VERTICAL;
        // The 16dp right margin separates the icon from the text column.
        containerParams.setMargins(0, 0, dp2px(context, 16), 0);
        iconContainer.setLayoutParams(containerParams);
        
        return iconContainer;
    }
    
    /**
     * 创建支付文本信息
     */
    private static LinearLayout createPaymentText(Context context, String methodName, String description) {
        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        
        // Width 0 with weight 1 lets the text column fill the space between the icon and the
        // indicator, which pushes the indicator to the right edge.
        LinearLayout.LayoutParams textContainerParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        textContainerParams.gravity = Gravity.CENTER_VERTICAL;
        textContainer.setLayoutParams(textContainerParams);
        
        // 支付方式名称
        TextView nameText = new TextView(context);
        nameText.setText(methodName);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameText.setTextColor(Color.parseColor("#333333"));
        textContainer.addView(nameText);
        
        // 支付方式描述
        TextView descText = new TextView(context);
        descText.setText(description);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        descText.setTextColor(Color.parseColor("#666666"));
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 2dp top margin separates the description from the method name above it.
        descParams.setMargins(0, dp2px(context, 2), 0, 0);
        descText.setLayoutParams(descParams);
        textContainer.addView(descText);
        
        return textContainer;
    }
    
    /**
     * 创建选择指示器
     */
    private static View createSelectionIndicator(Context context, String color, boolean isSelected) {
        // updateSelectionIndicator finds this view only by its 20dp × 20dp layout params. Changing
        // the size here without changing that lookup would leave the indicator stuck in its first
        // colour.
        View indicator = new View(context);
        GradientDrawable indicatorDrawable = new GradientDrawable();
        if (isSelected) {
            indicatorDrawable.setColor(Color.parseColor(color));
        } else {
            indicatorDrawable.setColor(Color.parseColor("#E0E0E0"));
        }
        indicatorDrawable.setShape(GradientDrawable.OVAL);
        indicator.setBackground(indicatorDrawable);
        
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
            dp2px(context, 20), dp2px(context, 20));
        indicatorParams.gravity = Gravity.CENTER_VERTICAL;
        indicator.setLayoutParams(indicatorParams);
        
        return indicator;
    }
    
    
    
    /**
     * 调整颜色透明度
     */
    private static int adjustColorAlpha(int color, float ratio) {
        // Only the alpha channel is scaled and rounded; RGB is kept. With ratio 0.8 an opaque
        // colour gets alpha round(204.0) = 204.
        int alpha = Math.round(Color.alpha(color) * ratio);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }
    
    /**
     * 创建按钮布局
     */
    private static LinearLayout createButtonLayout(Context context, boolean isRetryMode) {
        LinearLayout buttonLayout = new LinearLayout(context);
        // The pay and cancel buttons are stacked vertically, each full width, with an 8dp spacer
        // between them.
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setPadding(0, dp2px(context, 4), 0, 0);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // 支付按钮（突出显示）
        Button payButton = createModernButton(context, isRetryMode ? "重新支付" : "立即支付", 
                                               "#1677FF", "#FFFFFF", true);
        // The tag depends on the mode, and setupClickListeners looks up the same tag using the
        // same isRetryMode. The two must agree, or the pay button gets no handler.
        payButton.setTag(isRetryMode ? "retry_pay" : "direct_pay");
        buttonLayout.addView(payButton);
        
        // 间距
        View spacing = new View(context);
        spacing.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp2px(context, 8)));
        buttonLayout.addView(spacing);
        
        // 取消按钮（次要）
        Button cancelButton = createModernButton(context, "取消", "#F5F5F5", "#666666", false);
        // The "cancel" tag is found in setupClickListeners, where a click dismisses the dialog and
        // reports a cancellation.
        cancelButton.setTag("cancel");
        buttonLayout.addView(cancelButton);
        
        return buttonLayout;
    }
    
    /**
     * 创建现代化的按钮
     */
    private static Button createModernButton(Context context, String text, 
                                           String backgroundColor, String textColor, boolean isPrimary) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(Color.parseColor(textColor));
        // Turns off the default all-caps styling so button labels show as given.
        button.setAllCaps(false);
        
        // 创建圆角背景
        GradientDrawable buttonBackground = new GradientDrawable();
        if (isPrimary) {
            // The primary button fades top to bottom from its colour to 80% of its alpha. The
            // secondary button uses a flat fill with a 1dp grey stroke.
            buttonBackground.setColors(new int[]{
                Color.parseColor(backgroundColor),
                adjustColorAlpha(Color.parseColor(backgroundColor), 0.8f)
            });
            buttonBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            buttonBackground.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        } else {
            buttonBackground.setColor(Color.parseColor(backgroundColor));
            buttonBackground.setStroke(dp2px(context, 1), Color.parseColor("#E0E0E0"));
        }
        buttonBackground.setCornerRadius(dp2px(context, 10));
        button.setBackground(buttonBackground);
        
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp2px(context, isPrimary ? 44 : 40));
        button.setLayoutParams(buttonParams);
        
        // 添加阴影
        if (isPrimary) {
            button.setElevation(dp2px(context, 3));
        } else {
            button.setElevation(dp2px(context, 1));
        }
        
        return button;
    }
    
    /**
     * 设置点击监听器
     */
    private static void setupClickListeners(LinearLayout mainLayout, AlertDialog dialog, 
                                          GameActivity.PaymentAvailability availability, 
                                          SmartPaymentListener listener, boolean isRetryMode) {
        // findViewWithTag searches the whole tree under mainLayout, so the group is found even
        // though it is nested below the title views.
        RadioGroup paymentGroup = mainLayout.findViewWithTag("payment_group");
        
        // 为支付选项添加点击监听器
        if (paymentGroup != null) {
            // Only direct LinearLayout children of the group get handlers, which covers every row
            // created by createPaymentOption.
            for (int i = 0; i < paymentGroup.getChildCount(); i++) {
                View child = paymentGroup.getChildAt(i);
                if (child instanceof LinearLayout) {
                    LinearLayout paymentOption = (LinearLayout) child;
                    paymentOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the group and row captured for this iteration, so each handler
                            // restyles its own row.
                            updateSelection(paymentGroup, paymentOption);
                        }
                    });
                }
            }
        }
        
        // 设置按钮点击监听器
        Button directPayButton = mainLayout.findViewWithTag(isRetryMode ? "retry_pay" : "direct_pay");
        Button cancelButton = mainLayout.findViewWithTag("cancel");
        Button chooseMethodButton = mainLayout.findViewWithTag("select_method");
        
        if (directPayButton != null) {
            directPayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the hidden radios, so a row chosen by smartDefault counts even if the
                    // user never taps it.
                    String selectedMethod = getSelectedPaymentMethod(paymentGroup);
                    
                    if (selectedMethod != null) {
                        Log.d("ZKIO", "User selected payment method: " + selectedMethod);
                        // Dismisses before calling back. dismiss() does not fire the
                        // OnCancelListener, so only the selection is reported.
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onPaymentMethodSelected(selectedMethod);
                        }
                    } else {
                        // With no row checked, the dialog stays open and only a hint toast is
                        // shown; no callback is made.
                        Log.d("ZKIO", "No payment method selected, showing selection hint");
                        try {
                            // The toast is wrapped so a failure here only logs and the dialog
                            // stays open.
                            Toast.makeText(mainLayout.getContext(), "请先选择支付方式", 
                                         Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.e("ZKIO", "Failed to show toast", e);
                        }
                    }
                }
            });
        }
        
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses and then reports the cancellation directly. Because dismiss() does
                    // not trigger the cancel listener, onPaymentCancelled runs only once.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onPaymentCancelled();
                    }
                }
            });
        }
        
        if (chooseMethodButton != null) {
            chooseMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String selectedMethod = getSelectedPaymentMethod(paymentGroup);
                    dialog.dismiss();
                    if (listener != null && selectedMethod != null) {
                        listener.onPaymentMethodSelected(selectedMethod);
                    }
                }
            });
        }
    }
    
    /**
     * 更新选择状态
     */
    private static void updateSelection(RadioGroup paymentGroup, LinearLayout selectedOption) {
        // The Context comes from the group, so updateSelection needs no Context parameter.
        Context context = paymentGroup.getContext();
        
        // 重置所有选项
        for (int i = 0; i < paymentGroup.getChildCount(); i++) {
            View child = paymentGroup.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout option = (LinearLayout) child;
                RadioButton radio = findRadioButton(option);
                // getTag() is called without a null check, so every row must be tagged. Rows
                // tagged "wechat" get the green colour; all others get the blue.
                String color = option.getTag().equals("wechat") ? "#07C160" : "#1677FF";
                // 更新背景为未选中状态
                updateOptionBackground(context, option, color, false);
                updateSelectionIndicator(option, color, false);
                // 更新隐藏的RadioButton
                if (radio != null) {
                    radio.setChecked(false);
                }
            }
        }
        
        // 设置选中状态
        RadioButton selectedRadio = findRadioButton(selectedOption);
        // The tapped row is styled as selected only when it holds a hidden radio, which every row
        // from createPaymentOption does.
        if (selectedRadio != null) {
            selectedRadio.setChecked(true);
            String color = selectedOption.getTag().equals("wechat") ? "#07C160" : "#1677FF";
            // 更新背景为选中状态
            updateOptionBackground(context, selectedOption, color, true);
            updateSelectionIndicator(selectedOption, color, true);
        }
    }
    
    /**
     * 更新选择指示器颜色
     */
    private static void updateSelectionIndicator(LinearLayout option, String color, boolean isSelected) {
        // 查找选择指示器视图并更新其颜色
        for (int j = 0; j < option.getChildCount(); j++) {
            View child = option.getChildAt(j);
            // Child views' layout params are compared against the indicator's 20dp size. Both
            // sides use dp2px with the same density, so the comparison matches.
            if (child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                // 找到选择指示器（20dp x 20dp 的圆形View）
                if (params.width == dp2px(option.getContext(), 20) && 
                    params.height == dp2px(option.getContext(), 20) &&
                    !(child instanceof RadioButton) && 
                    !(child instanceof LinearLayout)) {
                    
                    GradientDrawable drawable = new GradientDrawable();
                    if (isSelected) {
                        drawable.setColor(Color.parseColor(color));
                    } else {
                        drawable.setColor(Color.parseColor("#E0E0E0"));
                    }
                    drawable.setShape(GradientDrawable.OVAL);
                    child.setBackground(drawable);
                    Log.d("ZKIO", "Updated selection indicator: " + (isSelected ? color : "#E0E0E0"));
                    // Stops after the first match, since each row holds only one indicator.
                    break;
                }
            }
        }
    }
    
    /**
     * 获取选中的支付方式
     */
    private static String getSelectedPaymentMethod(RadioGroup paymentGroup) {
        // A null group means the layout was built without the tagged group; null tells the caller
        // that nothing is selected.
        if (paymentGroup == null) {
            Log.d("ZKIO", "getSelectedPaymentMethod: group is null");
            return null;
        }
        
        Log.d("ZKIO", "getSelectedPaymentMethod: Checking " + paymentGroup.getChildCount() + " payment options");
        
        // Returns the channel of the first checked row in child order. A checked row with an
        // unknown tag does not return; the scan goes on to the next row.
        for (int i = 0; i < paymentGroup.getChildCount(); i++) {
            View child = paymentGroup.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout container = (LinearLayout) child;
                String tag = (String) container.getTag();
                RadioButton radio = findRadioButton(container);
                
                if (radio != null) {
                    boolean isChecked = radio.isChecked();
                    Log.d("ZKIO", "Option " + i + " (tag: " + tag + ") - RadioButton checked: " + isChecked);
                    if (isChecked) {
                        if ("wechat".equals(tag)) {
                            Log.d("ZKIO", "getSelectedPaymentMethod: WeChat selected, returning " + WeiXin.PAYMENT_CHANNEL);
                            return WeiXin.PAYMENT_CHANNEL;
                        } else if ("alipay".equals(tag)) {
                            Log.d("ZKIO", "getSelectedPaymentMethod: Alipay selected, returning " + Alipay.PAYMENT_CHANNEL);
                            return Alipay.PAYMENT_CHANNEL;
                        }
                    }
                } else {
                    Log.d("ZKIO", "Option " + i + " (tag: " + tag + ") - No RadioButton found");
                }
            }
        }
        
        Log.d("ZKIO", "getSelectedPaymentMethod: No payment method selected, returning null");
        return null;
    }
    
    /**
     * 查找RadioButton
     */
    private static RadioButton findRadioButton(LinearLayout container) {
        // Only direct children are searched, which works because createPaymentOption adds the
        // hidden radio straight to the row.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof RadioButton) {
                return (RadioButton) child;
            }
        }
        return null;
    }
    
    /**
     * 将dp转换为px
     */
    private static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The + 0.5f rounds positive values to the nearest pixel before the int cast truncates.
        // For example, 20dp at density 2.625 gives 52.5 + 0.5 = 53.0, so 53px.
        return (int) (dpValue * scale + 0.5f);
    }
}
