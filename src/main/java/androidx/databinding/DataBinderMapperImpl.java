package androidx.databinding;

/**
 * The app's root data binding mapper, which DataBindingUtil loads by this name: the app module's
 * mapper, which brings in the app-pass library's and the base adapters' mappers.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.cyvotec.gwoneui.GwOneUiDataBinderMapper());
  }
}
