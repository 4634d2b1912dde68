/*
 * Floating toolbar for PDF reading that switches between a tool bar (note, paint, cut, delete) and
 * a color bar, and highlights the selected color with a frame overlay. Clicks on either bar go
 * through onClick, which either swaps the bars, reports a color choice through
 * ToolBarListener.selectColor, or reports a tool through selectTool. The current color lives in
 * mColorType and is shown by a frame image kept at child index 1 of one color FrameLayout. The
 * isModify flag decides which tool buttons showToolBar makes visible.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;

/**
 * PDF阅读时显示的工具悬浮框View 用于显示笔记、绘画、剪切、删除等工具以及颜色选择
 */
public class PdfToolBarView extends LinearLayout implements View.OnClickListener{
    /**
     * Color codes passed to the listener as colorValue and accepted by setColor(String); each maps
     * one-to-one onto a ColorType constant.
     */
    public static final String BLUE = "1";
    public static final String YELLOW = "2";
    public static final String PINK = "3";
    public static final String GREEN = "4";
    public static final String AUTO = "5";
    private Context context;
    private ColorType mColorType;//当前颜色选中标识
    //默认显示工具栏
    private LinearLayout toolMainLayout, colorMainLayout;

    private ImageButton selectColorBtn, deleteBtn, noteBtn, paintBtn, cutBtn;
    private View deleteLine, paintLine, cutLine;

    private FrameLayout greenLayout, blueLayout, pinkLayout, autoLayout, yellowLayout;
    private ImageButton yellowBtn, greenBtn, blueBtn, pinkBtn, cancelBtn, autoBtn;

    /**
     * Read only by showToolBar, so it affects which buttons are visible only when that method
     * runs.
     */
    private boolean isModify = false;//判断编辑状态，是添加或编辑

    private ToolBarListener mListener;


    /**
     * Inflation constructor; isModify keeps its default false here, so the add-mode buttons are
     * shown.
     */
    public PdfToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 构造函数
     * @param context Context 上下文
     * @param isModify 是否编辑模式
     */
    public PdfToolBarView(Context context, boolean isModify){
        super(context);
        // Must be set before init, because init ends with showToolBar, which reads this flag.
        this.isModify = isModify;
        init(context);
    }

    /**
     * Order matters: context is stored before setColor creates an ImageView with it, and both find
     * methods run before setColor and showToolBar use their views.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_pdf_toolbar, this, true);

        findToolView();
        findColorToolView();
        setColor(mColorType = ColorType.AUTO);
        showToolBar();
    }
    private void findToolView() {
        toolMainLayout = findViewById(R.id.toolMainLayout);

        selectColorBtn = findViewById(R.id.selectColorBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        deleteLine = findViewById(R.id.deleteLine);
        noteBtn = findViewById(R.id.noteBtn);
        paintBtn = findViewById(R.id.paintBtn);
        paintLine = findViewById(R.id.paintLine);
        cutBtn = findViewById(R.id.cutBtn);
        cutLine = findViewById(R.id.cutLine);


        selectColorBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        noteBtn.setOnClickListener(this);
        paintBtn.setOnClickListener(this);
        cutBtn.setOnClickListener(this);

        // These stay hidden unless showToolBar makes them visible again; showToolBar never changes
        // selectColorBtn or cutLine.
        selectColorBtn.setVisibility(GONE);
        cutLine.setVisibility(GONE);
        paintBtn.setVisibility(GONE);
        paintLine.setVisibility(GONE);
    }
    private void findColorToolView() {
        colorMainLayout = findViewById(R.id.colorMainLayout);

        greenLayout = findViewById(R.id.greenLayout);
        blueLayout = findViewById(R.id.blueLayout);
        pinkLayout = findViewById(R.id.pinkLayout);
        autoLayout = findViewById(R.id.autoLayout);
        yellowLayout = findViewById(R.id.yellowLayout);
        cancelBtn = findViewById(R.id.cancelBtn);
        yellowBtn = findViewById(R.id.yellowBtn);
        greenBtn = findViewById(R.id.greenBtn);
        blueBtn = findViewById(R.id.blueBtn);
        pinkBtn = findViewById(R.id.pinkBtn);
        autoBtn = findViewById(R.id.auutoBtn);

        cancelBtn.setOnClickListener(this);
        yellowBtn.setOnClickListener(this);
        greenBtn.setOnClickListener(this);
        blueBtn.setOnClickListener(this);
        pinkBtn.setOnClickListener(this);
        autoBtn.setOnClickListener(this);
    }

    private void showToolBar() {
        colorMainLayout.setVisibility(GONE);
        toolMainLayout.setVisibility(VISIBLE);


        // Edit mode shows delete and note; add mode shows paint and cut. For example, with
        // isModify false, note, delete and deleteLine are hidden.
        if(isModify){
            //编辑
            deleteBtn.setVisibility(VISIBLE);
            deleteLine.setVisibility(VISIBLE);
            noteBtn.setVisibility(VISIBLE);

            paintBtn.setVisibility(GONE);
            paintLine.setVisibility(GONE);
            cutBtn.setVisibility(GONE);
        }else{
            noteBtn.setVisibility(GONE);
            deleteBtn.setVisibility(GONE);
            deleteLine.setVisibility(GONE);

            paintBtn.setVisibility(VISIBLE);
            paintLine.setVisibility(GONE);
            cutBtn.setVisibility(VISIBLE);
        }
    }

    /**
     * 设置编辑状态
     * @param isModify boolean 编辑模式
     */
    public void isModify(boolean isModify){
       // Only stores the flag; the visible buttons change the next time showToolBar runs, such as
       // after a cancel click.
       this.isModify = isModify;
    }

    private void showColorToolBar() {
        toolMainLayout.setVisibility(GONE);
        colorMainLayout.setVisibility(VISIBLE);
    }

    /**
     * Cancel and select-color only swap bars and return early; any other click resolves either a
     * color or a tool and then branches on which bar is visible.
     */
    @Override
    public void onClick(View view) {
        //取消
        if(view == cancelBtn){
            showToolBar();
            return;
        }
        //选择颜色
        if(view == selectColorBtn){
            showColorToolBar();
            //设置当前颜色
            setColor(mColorType);
            return;
        }

        // At most one of these is set by the chain below; a view matching no branch leaves both
        // null.
        ColorType colorT = null;
        ToolType tool = null;
        //点击事件
        if(view == yellowBtn){
            colorT = ColorType.YELLOW;
            // The listener is told before the frame moves, so it is given the new color while
            // mColorType still holds the old one.
            if(mListener != null) mListener.selectColor(this, colorT, YELLOW);
        }else if(view == greenBtn){
            colorT = ColorType.GREEN;
            if(mListener != null) mListener.selectColor(this, colorT, GREEN);
        }else if(view == blueBtn){
            colorT = ColorType.BLUE;
            if(mListener != null) mListener.selectColor(this, colorT, BLUE);
        }else if(view == pinkBtn){
            colorT = ColorType.PINK;
            if(mListener != null) mListener.selectColor(this, colorT, PINK);
        }else if(view == autoBtn){
            colorT = ColorType.AUTO;
            if(mListener != null) mListener.selectColor(this, colorT, AUTO);
        }
        else if(view == noteBtn){
            tool = ToolType.NOTE;

        }else if(view == paintBtn){
            tool = ToolType.PAINT;

        }else if(view == cutBtn){
            tool = ToolType.NOTE;

        }else if(view == deleteBtn){
            tool = ToolType.DELETE;

        }

        // For example, clicking greenBtn while the color bar shows calls selectColor with GREEN
        // and "4", then moves the frame to greenLayout.
        if(colorMainLayout.getVisibility() == VISIBLE ){
            //颜色栏显示时更新选中颜色
            setColor(colorT);

        }else{
            // Local copy so the null check and the call use the same listener reference.
            ToolBarListener listener = mListener;
            if(listener != null) listener.selectTool(this, tool);
        }
    }

    /**
     * 根据颜色值设置当前颜色
     * @param color String 颜色值
     */
    public void setColor(String color){
        // Matches by value with the constant first, so a null or unknown code matches no branch
        // and leaves the current selection and mColorType unchanged.
        if(YELLOW.equals(color)){
            setColor(ColorType.YELLOW);
        }else if(GREEN.equals(color)){
            setColor(ColorType.GREEN);
        }else if(BLUE.equals(color)){
            setColor(ColorType.BLUE);
        }else if(PINK.equals(color)){
            setColor(ColorType.PINK);
        }else if(AUTO.equals(color)){
            setColor(ColorType.AUTO);
        }
    }
    /**
     * 设置当前颜色
     *
     * @param color 颜色类型
     */
    public void setColor(ColorType color) {
        //颜色框
        if (yellowLayout.getChildCount() > 1) {
            // Each color layout holds its base child at index 0; a child count above 1 marks the
            // layout that holds the frame. Only the first such layout in this order loses its
            // frame.
            yellowLayout.removeViewAt(1);
        } else if (greenLayout.getChildCount() > 1) {
            greenLayout.removeViewAt(1);
        } else if (blueLayout.getChildCount() > 1) {
            blueLayout.removeViewAt(1);
        } else if (pinkLayout.getChildCount() > 1) {
            pinkLayout.removeViewAt(1);
        }else if (autoLayout.getChildCount() > 1) {
            autoLayout.removeViewAt(1);
        }

        // A new frame view is created on each call instead of moving the removed one.
        ImageView iView = new ImageView(context);
        iView.setBackgroundResource(R.drawable.edit_frame);

        // NONE or null matches no branch, so no frame is added, yet mColorType is still set to
        // that value below.
        if (color == ColorType.YELLOW) {
            yellowLayout.addView(iView, 1);
        } else if (color == ColorType.GREEN) {
            greenLayout.addView(iView, 1);
        } else if (color == ColorType.BLUE) {
            blueLayout.addView(iView, 1);
        } else if (color == ColorType.PINK) {
            pinkLayout.addView(iView, 1);
        } else if (color == ColorType.AUTO) {
            autoLayout.addView(iView, 1);
        }

        // Remembered so that opening the color bar through selectColorBtn can redraw the frame on
        // this color.
        mColorType = color;
    }

    public void setToolBarListener(ToolBarListener listener) {
        // May be null; every callback site checks for null before calling.
        mListener = listener;
    }

    //颜色
    public enum ColorType {
        /**
         * NONE is not produced by any click or color code in this class.
         */
        NONE, BLUE, YELLOW, PINK, GREEN, AUTO
    }

    //工具类型
    public enum ToolType {
        NOTE, PAINT, CUT, DELETE
    }

    /**
     * Both callbacks pass this toolbar as the view; selectTool may receive a null tool when the
     * clicked view matched no tool branch.
     */
    public interface ToolBarListener {
        void selectColor(View view, ColorType color, String colorValue);

        void selectTool(View view, ToolType tool);
    }
}
