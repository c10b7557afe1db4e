package expo.modules.supermaps

// 프로젝트 맵 스타일 ID.
private const val CLOUD_MAP_ID = "YOUR_CLOUD_MAP_ID"

// Small marker scale
// 작은 마커 배율
private const val SMALL_MARKER_SCALE = 0.65f
