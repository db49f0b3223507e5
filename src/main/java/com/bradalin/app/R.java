package com.bradalin.app;

public final class R {
    private R() {}

    public static final class color {
        public static int accion = 0x7f05001b;
        public static int accion_activa = 0x7f05001c;
        public static int accion_hover = 0x7f05001d;
        public static int barra_estado = 0x7f050024;
        public static int barra_navegacion = 0x7f050025;
        public static int borde = 0x7f050026;
        public static int borde_fuerte = 0x7f050027;
        public static int capa = 0x7f050036;
        public static int error = 0x7f050046;
        public static int fondo_icono = 0x7f050049;
        public static int fondo_inicio = 0x7f05004a;
        public static int info_borde = 0x7f05004f;
        public static int info_fondo = 0x7f050050;
        public static int texto = 0x7f050073;
        public static int texto_2 = 0x7f050074;
        public static int texto_ayuda = 0x7f050075;

        private color() {}
    }

    public static final class drawable {
        public static int boton_primario = 0x7f07004f;
        public static int boton_secundario = 0x7f070050;
        public static int caja_actualizacion = 0x7f070059;
        public static int flecha_blanca = 0x7f07006d;
        public static int flecha_negra = 0x7f07006e;
        public static int ic_launcher_foreground = 0x7f070077;
        public static int ic_launcher_monochrome = 0x7f070078;
        public static int portada_hexagonos = 0x7f070087;
        public static int splash = 0x7f070088;
        public static int velo_superior = 0x7f07008c;

        private drawable() {}
    }

    public static final class font {
        public static int plex = 0x7f080000;
        public static int plex_regular = 0x7f080001;
        public static int plex_semibold = 0x7f080002;

        private font() {}
    }

    public static final class id {
        public static int barra_actualizacion = 0x7f090041;
        public static int boton_actualizar = 0x7f090044;
        public static int boton_demo = 0x7f090045;
        public static int boton_ingresar = 0x7f090046;
        public static int caja_actualizacion = 0x7f09004e;
        public static int contenido = 0x7f090054;
        public static int marca = 0x7f090075;
        public static int raiz = 0x7f090085;
        public static int texto_actualizacion = 0x7f0900b9;
        public static int titulo = 0x7f0900be;
        public static int version = 0x7f0900c5;

        private id() {}
    }

    public static final class layout {
        public static int activity_inicio = 0x7f0c001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class string {
        public static int actualizar = 0x7f0e001b;
        public static int app_name = 0x7f0e001e;
        public static int asset_statements = 0x7f0e001f;
        public static int demo_ayuda = 0x7f0e003a;
        public static int descargando = 0x7f0e003b;
        public static int error_descarga = 0x7f0e003c;
        public static int error_instalacion = 0x7f0e003d;
        public static int error_verificacion = 0x7f0e003e;
        public static int hay_version = 0x7f0e0042;
        public static int ingresar = 0x7f0e0043;
        public static int inicio_bajada = 0x7f0e0044;
        public static int inicio_titulo = 0x7f0e0045;
        public static int instalacion_cancelada = 0x7f0e0046;
        public static int instalando = 0x7f0e0047;
        public static int permiso_instalar = 0x7f0e004b;
        public static int reintentar = 0x7f0e0051;
        public static int ver_demo = 0x7f0e0055;
        public static int version = 0x7f0e0056;

        private string() {}
    }

    public static final class style {
        public static int Tema_Demo = 0x7f0f00bc;
        public static int Tema_Inicio = 0x7f0f00bd;

        private style() {}
    }

    public static final class xml {
        public static int filepaths = 0x7f110000;

        private xml() {}
    }
}
